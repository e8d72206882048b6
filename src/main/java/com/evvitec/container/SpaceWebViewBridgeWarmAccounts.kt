/*
 * Warms a WebView for each of the first six room members with a saved cookie, all in parallel, and
 * returns one success flag per warmed member in that order. Each warm-up builds the view on the
 * main thread, pokes it, waits for its composer and pokes again once it is ready.
 */
package com.evvitec.container

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

suspend fun SpaceWebViewBridge.warmSavedCookieMembers(members: List<RoomMember>): List<Boolean> =
    coroutineScope {
        members.filter { it.hasSavedCookie }
            .take(6)
            .map { member ->
                async(Dispatchers.Default) {
                    warmAccount(member)
                }
            }
            .awaitAll()
    }

private suspend fun SpaceWebViewBridge.warmAccount(member: RoomMember): Boolean = try {
    val webView = withContext(Dispatchers.Main) { WarmAccountWebViewLoader(this@warmAccount, member).load() }
        ?: return false
    pokeWebView(webView)
    val ready = awaitComposerReady(webView, member.account.label) { }
    if (ready == SpaceWebViewBridge.ComposerState.READY) {
        pokeWebView(webView)
        true
    } else {
        false
    }
} catch (error: CancellationException) {
    // Cancellation is rethrown so that cancelling the outer scope still stops the parallel
    // warm-ups instead of being reported as false.
    throw error
} catch (e: Exception) {
    false
}
