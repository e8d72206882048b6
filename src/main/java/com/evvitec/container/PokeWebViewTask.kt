/*
 * Restarts timers and rendering, requests a new layout and redraw, then taps the view's horizontal
 * centre at 28% of its height.
 */
package com.evvitec.container

import android.webkit.WebView

/** Wakes a background WebView and injects a synthetic tap. */
internal class PokeWebViewTask(
    private val view: WebView,
    private val bridge: SpaceWebViewBridge,
) {
    suspend fun invoke(): Result<Unit> = runCatching {
        view.resumeTimers()
        view.onResume()
        view.requestLayout()
        view.invalidate()
        // Zero sizes fall back to 360 by 720, giving a tap at 180, 201.6.
        val w = if (view.width > 0) view.width.toFloat() else 360f
        val h = if (view.height > 0) view.height.toFloat() else 720f
        bridge.sendSyntheticTapPx(view, w * 0.5f, h * 0.28f)
    }
}
