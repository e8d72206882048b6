/*
 * Runs a script in the WebView and suspends until EvalJsonCallback resumes with the parsed JSON,
 * or with null if dispatching the script throws.
 */
package com.evvitec.container

import android.webkit.WebView

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONObject

/**
 * Evaluates JavaScript and parses the string result as JSON.
 *
 * Resumes with null if the script cannot be dispatched.
 */
internal class EvalJsonTask(
    private val view: WebView,
    private val script: String,
    private val bridge: SpaceWebViewBridge,
) {
    suspend fun evaluate(): JSONObject? = suspendCancellableCoroutine { cont ->
        runCatching {
            view.evaluateJavascript(script, EvalJsonCallback(cont, bridge))
        }.onFailure {
            // The isActive check avoids resuming a continuation that was cancelled or already
            // resumed.
            if (cont.isActive) cont.resume(null)
        }
    }
}
