/*
 * Receives the string result of a script evaluation, has the bridge turn it into JSON, and resumes
 * the waiting coroutine with that object.
 */
package com.evvitec.container

import android.webkit.ValueCallback

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import org.json.JSONObject

/** Parses `evaluateJavascript` string payload to [JSONObject] once. */
internal class EvalJsonCallback(
    private val cont: CancellableContinuation<JSONObject?>,
    private val bridge: SpaceWebViewBridge,
) : ValueCallback<String> {
    override fun onReceiveValue(raw: String?) {
        // Skips a continuation that was cancelled or already completed.
        if (!cont.isActive) return
        cont.resume(bridge.parseEvaluatedJson(raw))
    }
}
