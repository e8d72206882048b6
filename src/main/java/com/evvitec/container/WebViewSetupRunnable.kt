/*
 * Wraps a call to MuseWebViewManager.setupWebView so it can be passed anywhere a Runnable is
 * expected and run later.
 */
package com.evvitec.container

import android.content.Context
import android.webkit.WebView
import com.evvitec.container.ui.MuseAccount

class WebViewSetupRunnable(
    val view: WebView,
    val isLowEndDevice: Boolean,
    val manager: MuseWebViewManager,
    val account: MuseAccount,
    val context: Context
) : Runnable {
    override fun run() {
        MuseWebViewManager.setupWebView(
            webView = view,
            isLowEndDevice = isLowEndDevice,
            manager = manager,
            account = account,
            context = context
        )
    }
}
