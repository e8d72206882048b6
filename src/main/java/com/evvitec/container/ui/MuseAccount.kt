/*
 * Models one account as an immutable record whose defaults describe a new, never-opened account
 * aimed at MUSE_BASE_URL. Accent color and initials are derived on every read from accentId and
 * label rather than stored, so a copy with a new label or accent id updates them.
 */
package com.evvitec.container.ui

import androidx.compose.ui.graphics.Color

/**
 * As a data class, equality and copy cover all constructor fields, including the counters and the
 * scheduledTasks list.
 */
data class MuseAccount(
    val id: String,
    val label: String,
    val status: AccountStatus = AccountStatus.NEW,
    val accentId: String = AccentPreset.ORANGE.id,
    val avatarPath: String? = null,
    val avatarIconId: String = AvatarIconPreset.INITIALS.id,
    val lastOpenedText: String = "Belum dibuka",
    val targetUrl: String = MUSE_BASE_URL,
    val openCount: Int = 0,
    val totalSessionSeconds: Long = 0,
    val lastOpenedEpochMs: Long = 0L,
    val usageQuota: MuseUsageQuota? = null,
    val detectedName: String? = null,
    val vmState: String? = null,
    val vmName: String? = null,
    val sessionExpired: Boolean = false,
    val unreadCount: Int = 0,
    val pendingApprovalsCount: Int = 0,
    val scheduledTasks: List<String> = emptyList()
) {
    companion object { const val MUSE_BASE_URL = "https://muse.ai" }

    val accentColor: Color
        get() = AccentPreset.fromId(accentId).color

    // Up to two uppercase initials from the label's words, "M" when there are none
    val initials: String
        get() = label.trim()
            .split(" ")
            .filter { it.isNotBlank() }
            .take(2)
            .joinToString("") { it.first().toString().uppercase() }
            .ifEmpty { "M" }
}
