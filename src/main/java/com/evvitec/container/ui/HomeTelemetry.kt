/*
 * Immutable snapshot of home-screen metrics: memory, storage, WebView and profile counts, and
 * probe results whose nullable fields start as null.
 */
package com.evvitec.container.ui

/**
 * All fields have defaults, so HomeTelemetry() gives a placeholder snapshot and copy() can update
 * single fields.
 */
data class HomeTelemetry(
  val appHeapUsedMb: Int = 0,
  val appHeapMaxMb: Int = 1,
  val deviceRamUsedGb: Float = 0f,
  val deviceRamTotalGb: Float = 0f,
  val deviceRamPercent: Int = 0,
  val profileStorageBytes: Long = 0L,
  val deviceFreeGb: Float = 0f,
  val webViewVersion: String = "-",
  val multiProfileSupported: Boolean = true,
  val warmWebViewCount: Int = 0,
  val cookieProfileCount: Int = 0,
  val museOnline: Boolean? = null,
  val museLatencyMs: Long? = null,
  val museHttpStatus: Int? = null,
  val isProbing: Boolean = false,
  val lastUpdatedText: String = "-"
)
