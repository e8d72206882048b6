/*
 * Holds one immutable snapshot of plan usage figures; every field has a default, so an empty
 * instance needs no arguments.
 */
package com.evvitec.container.ui

/**
 * The percentages are nullable, so a missing reading stays distinct from zero used.
 */
data class MuseUsageQuota(
    val planName: String = "",
    val weeklyUsedPercent: Int? = null,
    val weeklyResetText: String = "",
    val additionalUsedPercent: Int? = null,
    val additionalLeftText: String = "",
    val additionalPermanent: Boolean = false,
    val syncedAtEpochMs: Long = 0L,
    val syncedAtText: String = ""
)
