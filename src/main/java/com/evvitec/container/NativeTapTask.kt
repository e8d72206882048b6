/*
 * Scales a viewport CSS point to view pixels, keeps it off the view's edges, and has the bridge
 * tap there; any exception becomes a failed Result.
 */
package com.evvitec.container

import android.webkit.WebView

/**
 * Maps viewport CSS coordinates to view pixels and sends a synthetic tap.
 *
 * Coordinate geometry lives here; device injection is delegated to [SpaceWebViewBridge].
 */
internal class NativeTapTask(
    private val view: WebView,
    private val viewportW: Float,
    private val viewportH: Float,
    private val cssX: Float,
    private val cssY: Float,
    private val bridge: SpaceWebViewBridge,
) {
    suspend fun invoke(): Result<Unit> = runCatching {
        val viewWf = view.width.toFloat()
        val viewHf = view.height.toFloat()
        // Zero or negative sizes would break the scale, so the task returns success without
        // tapping.
        if (viewWf <= 0f || viewHf <= 0f || viewportW <= 0f || viewportH <= 0f) return@runCatching
        val px = cssX / viewportW * viewWf
        val py = cssY / viewportH * viewHf
        // E.g. cssX 180 of a 360-wide viewport on a 1080 px view gives 540; points stay 2 px
        // inside each edge, and a view under 4 px gives an empty range whose exception fails the
        // Result.
        val clampedX = px.coerceIn(2f, viewWf - 2f)
        val clampedY = py.coerceIn(2f, viewHf - 2f)
        bridge.sendSyntheticTapPx(view, clampedX, clampedY)
    }
}
