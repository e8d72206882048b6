/*
 * Declares a frame layout that reports every touch event as unhandled.
 */
package com.evvitec.container

import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Layer kosong yang tidak pernah menangani sentuhan, sehingga semua sentuhan
 * diteruskan ke view di bawahnya.
 */
internal class TouchBlockingFrameLayout(activity: MainActivity) : FrameLayout(activity) {
    /**
     * Because super is never called, any child views added to this layout also never receive
     * touches.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean = false
}
