/*
 * Hands the account, which may be null, to the bridge's WebView preparation and returns the
 * WebView it produces.
 */
package com.evvitec.container

import android.webkit.WebView

import com.evvitec.container.ui.MuseAccount

/** Prepares the WebView for an account. */
internal class AccountWebViewLoader(
    private val bridge: SpaceWebViewBridge,
    private val account: MuseAccount?,
) {
    suspend fun load(): WebView? = account?.let(bridge.prepareAccountWebView)
}
