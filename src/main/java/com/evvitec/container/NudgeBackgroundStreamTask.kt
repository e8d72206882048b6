/*
 * Restarts timers and rendering on the WebView, optionally taps its upper middle, then runs the
 * bridge's keepalive script with no result callback; any exception becomes a failed Result.
 */
package com.evvitec.container

import android.webkit.WebView

/** Wakes a backgrounded WebView, optionally taps it, and sends a keepalive frame. */
internal class NudgeBackgroundStreamTask(
    private val view: WebView,
    private val sendTap: Boolean,
    private val bridge: SpaceWebViewBridge,
) {
    suspend fun invoke(): Result<Unit> = runCatching {
        view.resumeTimers()
        view.onResume()
        view.invalidate()
        if (sendTap) {
            // An unmeasured view with width or height 0 falls back to 360 by 720, so the tap lands
            // at 180, 216.
            val w = if (view.width > 0) view.width.toFloat() else 360f
            val h = if (view.height > 0) view.height.toFloat() else 720f
            bridge.sendSyntheticTapPx(view, w * 0.5f, h * 0.30f)
        }
        view.evaluateJavascript(SpaceWebViewBridge.KEEPALIVE_FRAME_JS, null)
    }
}
