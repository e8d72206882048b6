/*
 * Stand-in for the device WebView's proxy override (androidx.webkit ProxyController), which
 * Robolectric's WebView lacks. robolectric.properties registers it for the tests and the README
 * start: WebViewFeature reports PROXY_OVERRIDE as supported (every other feature keeps its answer),
 * and ProxyController.getInstance() hands out StandInProxyController, which keeps the proxy rules
 * it is given and runs each listener on the given executor. It answers nothing else; the status the
 * user sees comes from the app's ProxyManager.
 */
package com.evvitec.container.stubs

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    @ForType(WebViewFeature::class)
    interface Real {
        @Static @Direct
        fun isFeatureSupported(feature: String): Boolean
    }

    companion object {
        @JvmStatic @Implementation
        fun isFeatureSupported(feature: String): Boolean =
            feature == WebViewFeature.PROXY_OVERRIDE || reflector(Real::class.java).isFeatureSupported(feature)
    }
}

@Implements(ProxyController::class)
class ShadowProxyController {
    companion object {
        @JvmStatic @Implementation
        fun getInstance(): ProxyController = StandInProxyController
    }
}

object StandInProxyController : ProxyController() {
    /** The proxy URLs of the override in force; empty when none is set. */
    @Volatile var rules: List<String> = emptyList()
        private set

    override fun setProxyOverride(proxyConfig: ProxyConfig, executor: Executor, listener: Runnable) {
        rules = proxyConfig.proxyRules.map { it.url }
        executor.execute(listener)
    }

    override fun clearProxyOverride(executor: Executor, listener: Runnable) {
        rules = emptyList()
        executor.execute(listener)
    }
}
