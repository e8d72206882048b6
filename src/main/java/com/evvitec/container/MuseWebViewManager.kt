/*
 * Supplies the WebViewClient for each account's WebView, plus a script that clicks approval
 * buttons automatically. The client keeps http and https navigation inside the WebView and hands
 * other schemes to the system. When a Muse page finishes loading, it records the URL for the
 * account and injects scripts. On a renderer crash, it destroys that account's WebView and runs
 * the account's registered callback.
 */
package com.evvitec.container

import android.content.Context
import android.content.Intent
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evvitec.container.ui.MuseAccount
import java.util.Locale

// Mengklik otomatis tombol persetujuan yang terlihat di halaman.
private const val AUTO_ALLOW_JS = "\n(function(){\n  if (window.__multixAutoAllow) return;\n  window.__multixAutoAllow = true;\n  var labels = ['allow','izinkan','setuju','setujui','approve','ya, izinkan'];\n  setInterval(function(){\n    document.querySelectorAll('button').forEach(function(b){\n      var t = (b.innerText || '').trim().toLowerCase();\n      if (labels.indexOf(t) >= 0 && !b.disabled && b.offsetParent !== null) b.click();\n    });\n  }, 1500);\n})();\n"

class MuseWebViewClient(
    private val context: Context,
    private val manager: MuseWebViewManager,
    private val account: MuseAccount
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (request == null) {
            return false
        }
        val url = request.url ?: return false
        val urlScheme = url.scheme?.lowercase(Locale.ROOT) ?: return false
        // A link such as mailto: is sent to an ACTION_VIEW activity. Returning true stops the
        // WebView from loading it even when no app can handle it, because runCatching drops that
        // failure.
        if (urlScheme != "https" && urlScheme != "http") {
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, url))
            }
            return true
        }
        return false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (view == null) {
            return
        }
        // Only URLs containing "muse.ai", in any letter case, are saved and get the scripts.
        if (url != null && url.contains("muse.ai", ignoreCase = true)) {
            manager.saveLastMuseUrl(context, account.id, url)
            view.evaluateJavascript(MuseWebViewManager.USAGE_OBSERVER_JS, null)
            val prefs = context.getSharedPreferences("muse_app_prefs", Context.MODE_PRIVATE)
            if (prefs.getBoolean("auto_allow_semua", false)) {
                // The script's window flag stops a repeated page-finished event from starting a
                // second click timer on the same page.
                view.evaluateJavascript(AUTO_ALLOW_JS, null)
            }
        }
    }

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        manager.destroyWebView(account.id, false)
        val callback = manager.rendererGoneCallbacks[account.id]
        callback?.invoke()
        // Returning true tells the WebView the crash was handled, so the app process is not killed
        // along with the renderer.
        return true
    }
}
