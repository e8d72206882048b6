/*
 * Exposes the activity's per-account WebView preparation method as a bound function reference.
 */
package com.evvitec.container

import android.webkit.WebView
import com.evvitec.container.ui.MuseAccount

internal fun MainActivity.prepareAccountWebViewRef(): (MuseAccount) -> WebView {
    return this::prepareAccountWebViewForSpace
}
