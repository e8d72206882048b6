/*
 * Passes the room member's account to the bridge's WebView preparation and returns the resulting
 * WebView.
 */
package com.evvitec.container

import android.webkit.WebView

/** Prepares a room member's account WebView ahead of use. */
internal class WarmAccountWebViewLoader(
    private val bridge: SpaceWebViewBridge,
    private val member: RoomMember,
) {
    suspend fun load(): WebView? = bridge.prepareAccountWebView(member.account)
}
