/*
 * Keeps one Android WebView per account and holds up to six of them warm in an access-ordered map,
 * evicting the least recently used when a new one is built. Where the MULTI_PROFILE feature
 * exists, each view is bound to a WebKit profile named after its account id, so cookies and
 * storage stay apart; otherwise all views share the global cookie jar. getOrCreateWebView
 * registers the account's callbacks and then either resumes a cached view or builds and configures
 * a new one, and the later pause, resume, background and destroy calls find views by account id in
 * that same map. The page script that scanUsageNow evaluates reports URL changes, usage quota,
 * session state, identity, approvals, scheduled tasks and incoming replies through the
 * MuseContainerBridge interface, whose methods post to the main thread before they call the
 * registered callbacks. Each account's last visited app URL is kept in shared preferences, so
 * reopening the account resumes there.
 */
package com.evvitec.container

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.evvitec.container.ui.MuseAccount
import com.evvitec.container.ui.MuseUsageQuota
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * All state lives in maps keyed by account id, so each callback, lookup and eviction applies to
 * one account. Bridge methods read the callback maps only inside main-thread posts; every other
 * method reads them on the thread that calls it.
 */
class MuseWebViewManager {

    /**
     * JavascriptInterface methods run on a WebView background thread, not on the UI thread, so
     * each bridge method hops through this handler before it invokes a callback.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Bounded MRU cache. Capacity is enforced by [evictOldestWarmIfNeeded] using LRU order
     * (oldest-by-access first). [accessOrder]=true makes get/put promote entries
     * to the most-recently-used end, so [cachedWebViews.keys.first()] is the LRU victim.
     */
    private val cachedWebViews = LinkedHashMap<String, WebView>(4, 0.75f, true)

    /**
     * Replaced on every getOrCreateWebView call and removed in destroyWebView. The chrome client
     * looks the entry up when each event arrives, so registering new lambdas redirects an existing
     * WebView without rebuilding it.
     */
    private val progressCallbacks = linkedMapOf<String, (Int) -> Unit>()
    /**
     * Receives the parsed quota and the page's isManual flag. onUsageParsed calls it only when at
     * least one of the two percentages was parsed.
     */
    private val usageCallbacks = linkedMapOf<String, (MuseUsageQuota, Boolean) -> Unit>()
    /** Manual sync only — fired when neither the direct fetch nor the page text yields a parsable quota. */
    private val syncFailedCallbacks = linkedMapOf<String, () -> Unit>()
    /** Render-process-gone callbacks per cached WebView. */
    internal val rendererGoneCallbacks = linkedMapOf<String, () -> Unit>()
    // Page event callbacks reported through the JS bridge
    private val identityCallbacks = linkedMapOf<String, (String) -> Unit>()
    /**
     * Arguments are VM state, VM name (both null when blank) and an expired flag. Unlike the four
     * maps above, destroyWebView leaves the entries in these five maps in place; they change only
     * when setAccountEventCallbacks runs again.
     */
    private val sessionStatusCallbacks = linkedMapOf<String, (String?, String?, Boolean) -> Unit>()
    /**
     * Gets a trimmed reply preview of up to 140 characters, taken from body-text growth, assistant
     * message nodes or a wrapped Notification call.
     */
    private val incomingMessageCallbacks = linkedMapOf<String, (String) -> Unit>()
    /**
     * Gets the approvals count parsed from the status panel, clamped to zero or more.
     */
    private val approvalsCallbacks = linkedMapOf<String, (Int) -> Unit>()
    /**
     * Gets the scheduled-task heading followed by up to five item texts, with blank entries
     * removed.
     */
    private val scheduledTasksCallbacks = linkedMapOf<String, (List<String>) -> Unit>()

    /**
     * Overwrites all five event callbacks for the account at once. It can run before or after the
     * account's WebView exists, because the bridge looks the callbacks up only when an event
     * arrives.
     */
    fun setAccountEventCallbacks(
        accountId: String,
        onIdentityDetected: (String) -> Unit,
        onSessionStatus: (String?, String?, Boolean) -> Unit,
        onIncomingMessage: (String) -> Unit,
        onApprovalsUpdated: (Int) -> Unit,
        onScheduledTasksUpdated: (List<String>) -> Unit
    ) {
        identityCallbacks[accountId] = onIdentityDetected
        sessionStatusCallbacks[accountId] = onSessionStatus
        incomingMessageCallbacks[accountId] = onIncomingMessage
        approvalsCallbacks[accountId] = onApprovalsUpdated
        scheduledTasksCallbacks[accountId] = onScheduledTasksUpdated
    }

    /** Send a click matching [testId]. Runs on main thread via post. */
    fun triggerWebAction(accountId: String, testId: String): Boolean {
        // Returns false only when the account has no cached view. true means the click script was
        // queued, not that an element matched; the script's boolean result goes to a null callback
        // and is dropped.
        val webView = cachedWebViews[accountId] ?: return false
        // quote wraps the id in double quotes and escapes it, so it becomes a JS string literal.
        // For example, send-btn becomes "send-btn" and the page builds the selector
        // [data-testid=send-btn].
        val safe = JSONObject.quote(testId)
        // evaluateJavascript must be called on the UI thread, and post runs the block there
        // whichever thread called in.
        webView.post {
            webView.evaluateJavascript(
                "(function(){var el=document.querySelector('[data-testid='+$safe+']');if(el){el.click();return true;}return false;})()",
                null
            )
        }
        return true
    }

    /**
     * Multiple WebViews require AndroidX WebKit Profile APIs (MULTI_PROFILE feature).
     * Profile names use the account id.
     */
    fun isMultiProfileSupported(): Boolean =
        WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)

    /** Account ids that currently keep a warm hidden WebView alive (max [MAX_WARM_WEBVIEWS]). */
    fun getWarmAccountIds(): Set<String> = cachedWebViews.keys.toSet()

    /** Number of warm hidden WebViews currently retained. */
    fun getWarmCount(): Int = cachedWebViews.size

    /**
     * Accounts whose WebKit profile already holds cookies. Empty on devices
     * where WebKit profile APIs are unavailable.
     */
    fun accountsWithCookies(accountIds: List<String>): Set<String> {
        // Without profile support there is no per-account jar to inspect, so the result is empty
        // even when global cookies exist.
        if (!isMultiProfileSupported()) return emptySet()
        val store = ProfileStore.getInstance()
        // A missing profile or a thrown error counts as "no cookies", so a failure drops the id
        // from the set instead of aborting the whole call.
        return accountIds.filterTo(mutableSetOf()) { id ->
            runCatching { store.getProfile(id)?.cookieManager?.hasCookies() }.getOrNull() ?: false
        }
    }

    /**
     * forBackground=false prepares the view to be shown: it is detached from any old parent, given
     * focus, and the page is told it is in the foreground. forBackground=true keeps the current
     * parent and blocks focus. The callbacks are stored before the cache check, so a reused view
     * reports to the newest lambdas.
     */
    fun getOrCreateWebView(
        context: Context,
        account: MuseAccount,
        onProgressChanged: (Int) -> Unit,
        onUsageCaptured: (MuseUsageQuota, Boolean) -> Unit,
        onUsageSyncFailed: () -> Unit,
        onRendererGone: () -> Unit,
        onShowFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
        forBackground: Boolean = false
    ): WebView {
        progressCallbacks[account.id] = onProgressChanged
        usageCallbacks[account.id] = onUsageCaptured
        syncFailedCallbacks[account.id] = onUsageSyncFailed
        rendererGoneCallbacks[account.id] = onRendererGone

        // get on the access-ordered map moves this account to the most-recently-used end, which
        // protects it from the next eviction.
        val cached = cachedWebViews[account.id]
        if (cached != null) {
            // The view is removed from its old parent so the caller can add it to a new container;
            // adding a view that still has a parent throws.
            if (!forBackground) {
                (cached.parent as? ViewGroup)?.removeView(cached)
                setWebViewFocusability(cached, allowFocus = true)
            } else {
                // The parent stays untouched; only focus is blocked, so a hidden view cannot take
                // keyboard input.
                setWebViewFocusability(cached, allowFocus = false)
            }
            // Deferred to the next main-loop turn so the caller can re-attach the view first.
            cached.post {
                cached.resumeTimers()
                cached.onResume()
                if (!forBackground) {
                    // Clears the page's background mode, which stops body-delta polling and
                    // records the current assistant message count as the new baseline.
                    setAccountBackgroundState(account.id, inBackground = false)
                }
                cached.requestLayout()
                cached.invalidate()
                // A view with a real page loaded only syncs its quota. A view whose URL is null,
                // blank or about:blank loads the saved or default URL instead.
                if (!cached.url.isNullOrBlank() && cached.url != "about:blank") {
                    if (!forBackground) {
                        // A non-manual sync never fires onSyncFailed, and the page skips sending a
                        // payload equal to the last one it sent.
                        cached.evaluateJavascript("window.__museSyncUsageNow&&window.__museSyncUsageNow(false)", null)
                    }
                } else {
                    cached.loadUrl(getSavedOrDefaultUrl(context, account))
                }
            }
            // Returns before the posted block runs, so the caller attaches the view first and the
            // resume and repaint happen once it is in place.
            return cached
        } else {
            // Runs only on a cache miss, before the new view is stored; the new account is not in
            // the map yet, so every warm view can be evicted.
            evictOldestWarmIfNeeded(account.id)
        }

        // Per-account profile partitioning
        val profileId = account.id
        // bindIsolatedProfile calls getOrCreateProfile again, and that second call returns the
        // profile created here.
        if (isMultiProfileSupported()) {
            ProfileStore.getInstance().getOrCreateProfile(profileId)
        }

        // Built with the caller's context, which the view keeps for its lifetime; only the bridge
        // gets the application context.
        val webView = WebView(context)

        // Establish the profile partition BEFORE loading any URL.
        configureIsolatedProfile(webView, profileId)

        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        webView.setBackgroundColor(0xFF060A07.toInt())
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = false
        webView.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        // A view built for the background starts unfocusable, the same as a reused view with
        // forBackground=true.
        setWebViewFocusability(webView, allowFocus = !forBackground)
        // On every attach to a window the view resumes and repaints. On detach it calls onPause,
        // so a view moved between containers pauses and then resumes within the move.
        webView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                val wv = view as? WebView ?: return
                nudgeWebViewPaint(wv)
            }
            override fun onViewDetachedFromWindow(v: View) {
                (v as? WebView)?.onPause()
            }
        })

        // The script relies on JavaScript and DOM storage being enabled. With
        // MIXED_CONTENT_NEVER_ALLOW an https page cannot load http subresources. useWideViewPort
        // together with loadWithOverviewMode lays the page out at its viewport width and zooms out
        // to fit the screen.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            allowFileAccess = true
            allowContentAccess = true
            // Media may start without a user tap, which lets a warm background page play audio or
            // video.
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
        }

        // JS bridge: reports URL changes, usage quota and page events back to native per account.
        val appContext = context.applicationContext
        // One bridge per WebView, bound to its account id, so every call from the page is credited
        // to that account whatever the page sends. The name must match window.MuseContainerBridge,
        // which the injected script checks before every call.
        webView.addJavascriptInterface(MuseUsageBridge(appContext, account.id), "MuseContainerBridge")

        val lowRam = context.getSystemService(android.app.ActivityManager::class.java)?.isLowRamDevice == true
        WebViewSetupRunnable(webView, lowRam, this, account, context).run()

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Looked up at event time, so it is a no-op after destroyWebView has removed the
                // entry.
                progressCallbacks[account.id]?.invoke(newProgress)
            }
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?
            ): Boolean {
                // Both arguments must be present to delegate. Otherwise false leaves the request
                // to WebView's default handling and the file input gets no result from this code.
                return if (filePathCallback != null && fileChooserParams != null) {
                    onShowFileChooser(filePathCallback, fileChooserParams)
                } else {
                    false
                }
            }
        }

        // The content-length argument is ignored; the download runs with this account's cookies.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            enqueueDownload(context, account.id, url, userAgent, contentDisposition, mimeType)
        }

        // A new entry goes to the most-recently-used end of the access-ordered map.
        cachedWebViews[account.id] = webView
        return webView
    }

    private fun configureIsolatedProfile(webView: WebView, profileId: String) {
        if (isMultiProfileSupported()) {
            bindIsolatedProfile(webView, profileId)
        } else {
            // Fallback (older Android WebView): no per-account cookie partition. Muse tabs
            // share global WebView cookies.
            val cm = CookieManager.getInstance()
            // Fallback path: every account's view shares this global jar, so signing in on one tab
            // signs in all of them.
            cm.setAcceptCookie(true)
            // Third-party cookie acceptance is set per WebView, so each view must be configured
            // separately.
            cm.setAcceptThirdPartyCookies(webView, true)
        }
    }

    /**
     * Binds [webView] to AndroidX WebKit profile [profileId] for cookie/storage partitioning.
     */
    internal fun bindIsolatedProfile(webView: WebView, profileId: String) {
        // Throws IllegalStateException when profiles are unsupported; configureIsolatedProfile
        // checks the feature first.
        check(isMultiProfileSupported())
        val profile = ProfileStore.getInstance().getOrCreateProfile(profileId)
        // The profile is attached by name and must already exist, which the preceding
        // getOrCreateProfile ensures.
        WebViewCompat.setProfile(webView, profileId)
        profile.cookieManager.setAcceptCookie(true)
        // Cookie settings go to the profile's own CookieManager, not the global one, because the
        // view now reads its cookies from the profile jar.
        profile.cookieManager.setAcceptThirdPartyCookies(webView, true)
    }

    private fun enqueueDownload(
        context: Context,
        profileId: String,
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String
    ) {
        // Only http(s) downloads are handed to DownloadManager; other schemes get a toast.
        val scheme = Uri.parse(url).scheme?.lowercase()
        // The scheme is lowercased first, so HTTPS passes. A blob: or data: URL, or one with no
        // scheme, gets the toast with the scheme text (null when absent) and is not enqueued.
        if (scheme != "https" && scheme != "http") {
            Toast.makeText(context, "Unduhan skema $scheme belum didukung langsung.", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // The name comes from the Content-Disposition header when present, otherwise from the
            // URL and MIME type. It is also used as the file name in Downloads.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            
            // Send the cookies of this account's profile with the download request
            val cookies = if (!isMultiProfileSupported()) {
                // Fallback reads the global jar, matching configureIsolatedProfile, which shares
                // cookies when profiles are unsupported.
                CookieManager.getInstance().getCookie(url)
            } else {
                // A profile lookup that fails or returns null means the request goes out without a
                // Cookie header.
                val profile = try {
                    ProfileStore.getInstance().getProfile(profileId)
                } catch (_: Throwable) {
                    null
                }
                profile?.cookieManager?.getCookie(url)
            }
            
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType)
                // DownloadManager fetches in a separate process with none of the WebView's
                // cookies, so the session cookie has to be copied into a header here.
                if (!cookies.isNullOrBlank()) {
                    addRequestHeader("Cookie", cookies)
                }
                if (userAgent.isNotBlank()) {
                    addRequestHeader("User-Agent", userAgent)
                }
                setTitle(fileName)
                setDescription("Mengunduh dari Muse AI")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // Saves into the public Downloads directory under the guessed name.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }

            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)
            Toast.makeText(context, "Mengunduh $fileName", Toast.LENGTH_SHORT).show()
        } catch (_: Throwable) {
            Toast.makeText(context, "Gagal memulai unduhan", Toast.LENGTH_SHORT).show()
        }
    }

    fun pauseOtherWebViews(exceptId: String? = null) {
        // Calls only onPause, never pauseTimers, so JS timers keep running in the paused views.
        cachedWebViews.forEach { (id, webView) ->
            if (id != exceptId) {
                try {
                    webView.onPause()
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Pause cached WebViews, skipping [exceptIds].
     * Only touches accounts that already have a cached Android WebView instance.
     */
    fun pauseAllWebViews(exceptIds: Set<String> = emptySet()) {
        // Same as pauseOtherWebViews but skips a set of ids. Ids without a cached view are
        // ignored, and a throw in one view does not stop the loop.
        cachedWebViews.forEach { (id, webView) ->
            if (id !in exceptIds) {
                try {
                    webView.onPause()
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Keepalive pulse for the given warm WebViews: resumes timers and rendering, nudges a
     * repaint and dispatches a focus event to each page.
     */
    fun nudgeWarmWebViews(accountIds: Set<String>) {
        accountIds.forEach { id ->
            val webView = cachedWebViews[id] ?: return@forEach
            try {
                // resumeTimers acts on every WebView in the process, not only this one.
                webView.resumeTimers()
                webView.onResume()
                nudgeWebViewPaint(webView)
                // A synthetic window focus event, for page code that reacts to focus.
                webView.evaluateJavascript("window.dispatchEvent(new Event('focus'));", null)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Gives focus back to the shown account's WebView and nudges it to repaint.
     */
    fun resumeActiveWebView(accountId: String) {
        // Restores focus and repaints only; it neither reparents the view nor calls
        // setAccountBackgroundState, so the caller must clear background mode separately.
        val webView = cachedWebViews[accountId] ?: return
        try {
            setWebViewFocusability(webView, allowFocus = true)
            nudgeWebViewPaint(webView)
        } catch (_: Throwable) {
        }
    }

    /**
     * Resumes timers and rendering for every warm WebView.
     */
    fun resumeAllWarmWebViews() {
        // Resumes every cached view, with no exception list.
        cachedWebViews.forEach { (_, webView) ->
            try {
                webView.resumeTimers()
                webView.onResume()
            } catch (_: Throwable) {}
        }
    }

    private fun setWebViewFocusability(webView: WebView, allowFocus: Boolean) {
        // clearFocus runs while the view is still focusable, so any focused child gives up focus
        // before focus is blocked.
        if (!allowFocus) {
            webView.clearFocus()
        }
        webView.isFocusable = allowFocus
        webView.isFocusableInTouchMode = allowFocus
        // FOCUS_BLOCK_DESCENDANTS keeps children from taking focus as well.
        webView.descendantFocusability = if (allowFocus) {
            ViewGroup.FOCUS_AFTER_DESCENDANTS
        } else {
            ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
    }

    /**
     * Moves the account's WebView into [host] without focus and keeps its renderer and JS
     * running, with the page switched to background mode.
     */
    fun attachToBackgroundHost(accountId: String, host: ViewGroup) {
        // Does nothing for an account with no cached view. Any thrown step is swallowed and the
        // steps after it are skipped.
        val webView = cachedWebViews[accountId] ?: return
        
        try {
            setWebViewFocusability(webView, allowFocus = false)
            
            val currentParent = webView.parent as? ViewGroup
            // Reparents only when the host differs; adding a view that already has a parent
            // throws.
            if (currentParent != host) {
                currentParent?.removeView(webView)
                host.addView(
                    webView,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
            }
            // Kept VISIBLE inside the host so the page keeps rendering and its observers keep
            // firing.
            webView.visibility = View.VISIBLE
            
            webView.resumeTimers()
            webView.onResume()
            nudgeWebViewPaint(webView)
            // In the page this records the current body text as the baseline, waits 800 ms, then
            // checks every 1500 ms whether the text has grown.
            setAccountBackgroundState(accountId, inBackground = true)
        } catch (_: Throwable) {
        }
    }

    /** Notify Muse page we are in background — enables body-delta reply detection. */
    fun setAccountBackgroundState(accountId: String, inBackground: Boolean) {
        // The boolean becomes the literal true or false in the script. The && guard makes this a
        // no-op until the observer script has defined __museSetBackground.
        val webView = cachedWebViews[accountId] ?: return
        try {
            // Each call resets the page's background timers and debounce, so repeated calls
            // restart the 800 ms arming delay.
            webView.evaluateJavascript(
                "window.__museSetBackground&&window.__museSetBackground($inBackground);",
                null
            )
        } catch (_: Throwable) {
        }
    }

    fun syncAccountUsageById(accountId: String): Boolean {
        // false only when no view is cached; true says that a manual sync was started, not that it
        // succeeded.
        val webView = cachedWebViews[accountId] ?: return false
        scanUsageNow(webView)
        return true
    }

    /**
     * Resumes and then posts the repaint, so the layout and JS run on the UI thread after any
     * pending attach.
     */
    private fun nudgeWebViewPaint(webView: WebView) {
        webView.resumeTimers()
        webView.onResume()
        // Setting the root opacity to 0.999 for one animation frame and clearing it on the next
        // makes the page repaint without a visible change.
        webView.post {
            webView.requestLayout()
            webView.invalidate()
            // Tiny opacity nudge over two frames to force a repaint
            webView.evaluateJavascript(
                "(function(){try{requestAnimationFrame(function(){if(document.documentElement){" +
                    "document.documentElement.style.opacity='0.999';" +
                    "requestAnimationFrame(function(){document.documentElement.style.opacity='';});" +
                "}});}catch(e){}})()",
                null
            )
        }
    }

    /** Keep only [MAX_WARM_WEBVIEWS] retained background instances (evict oldest others). */
    private fun evictOldestWarmIfNeeded(exceptId: String) {
        // The loop runs while six or more views are cached. With six cached it evicts the oldest,
        // leaving five, and the caller then adds the sixth. If only exceptId is left, firstOrNull
        // returns null and the loop breaks.
        while (cachedWebViews.size >= MAX_WARM_WEBVIEWS) {
            val evict = cachedWebViews.keys.firstOrNull { it != exceptId } ?: break
            // clearCache=false keeps the resource cache. The profile is not deleted either, so
            // rebuilding the account later still finds its cookies.
            destroyWebView(evict, clearCache = false)
        }
    }

    /**
     * Flush cookies of every cached Muse account WebView to persistent storage.
     */
    fun flushAllCookies() {
        // Only profiles of accounts with a cached view are flushed; evicted accounts are not
        // flushed here.
        if (isMultiProfileSupported()) {
            val store = ProfileStore.getInstance()
            cachedWebViews.keys.forEach { id ->
                try {
                    store.getProfile(id)?.cookieManager?.flush()
                } catch (_: Throwable) {
                }
            }
        } else {
            try {
                CookieManager.getInstance().flush()
            } catch (_: Throwable) {
            }
        }
    }

    fun destroyWebView(profileId: String, clearCache: Boolean = true) {
        // The four callback entries are removed even when no view is cached, before the early
        // return.
        progressCallbacks.remove(profileId)
        usageCallbacks.remove(profileId)
        syncFailedCallbacks.remove(profileId)
        rendererGoneCallbacks.remove(profileId)
        val webView = cachedWebViews.remove(profileId) ?: return
        (webView.parent as? ViewGroup)?.removeView(webView)
        // Stops loading and loads a blank page before destroy, so page scripts stop running before
        // the view is torn down.
        webView.stopLoading()
        webView.loadUrl("about:blank")
        webView.clearHistory()
        // clearCache(true) also deletes cached files on disk.
        if (clearCache) {
            webView.clearCache(true)
        }
        webView.removeAllViews()
        // destroy comes last, after the view has been removed from its parent, as the WebView API
        // requires.
        webView.destroy()
    }

    /**
     * Destroys the WebView for [profileId], then clears its cookies and web storage and deletes
     * the profile. Without profile support the global cookies and storage are cleared.
     */
    fun resetOrDeleteProfile(profileId: String) {
        // Destroying first means no live WebView still uses the profile when it is wiped and
        // deleted. The saved last URL is untouched; clearSavedUrl removes it.
        destroyWebView(profileId, clearCache = true)
        if (isMultiProfileSupported()) {
            val store = ProfileStore.getInstance()
            val profile = runCatching { store.getProfile(profileId) }.getOrNull()
            if (profile != null) {
                // Cookies are removed and flushed, and storage is deleted, before the profile
                // itself; a failure in deleteProfile is ignored by runCatching, but the data is
                // already gone by then.
                profile.cookieManager.removeAllCookies(null)
                profile.cookieManager.flush()
                profile.webStorage.deleteAllData()
                runCatching { store.deleteProfile(profileId) }
            }
        } else {
            // Without profiles this wipes the global jar and storage, signing out every account.
            val cm = CookieManager.getInstance()
            cm.removeAllCookies(null)
            cm.flush()
            WebStorage.getInstance().deleteAllData()
        }
    }

    fun destroyAll() {
        // Copies the keys first because destroyWebView removes entries; removing while iterating
        // the live key set would throw ConcurrentModificationException.
        cachedWebViews.keys.toList().forEach { destroyWebView(it, clearCache = false) }
    }

    /**
     * The URL to open this account's tab on: our own account-scoped last-visited Muse app
     * location, falling back to [MuseAccount.targetUrl].
     */
    fun getSavedOrDefaultUrl(context: Context, account: MuseAccount): String =
        resolveInitialUrl(context, account)

    /**
     * Persist the latest muse.ai location for this account (called from the WebView nav bridge).
     * Only Muse app URLs are stored so login/OAuth bounces never poison the resume point.
     */
    internal fun saveLastMuseUrl(context: Context, accountId: String, rawUrl: String?) {
        // Null input is ignored, and the URL is trimmed before it is checked.
        val url = rawUrl?.trim() ?: return
        // Needs https and a muse.ai host; for example, an http URL or an unrelated https site, even
        // one naming muse.ai in its path or query, is not stored.
        if (!url.startsWith("https://") || !isMuseUrl(url)) return
        val low = url.lowercase()
        // The checks match anywhere in the lowercased URL, query included, so a path like /chat/1
        // is stored but /chat?next=/auth is not.
        if (low.contains("/login") || low.contains("/signin") || low.contains("/auth") ||
            low.contains("/oauth") || low.contains("/logout")) return
        // apply writes asynchronously, and the account id is the preference key.
        context.applicationContext.getSharedPreferences(PREFS_LAST_URLS, Context.MODE_PRIVATE)
            .edit().putString(accountId, url).apply()
    }

    /** Forget the saved location for one account so its next open starts fresh at its root. */
    fun clearSavedUrl(context: Context, accountId: String) {
        // After removal, resolveInitialUrl falls back to the account's targetUrl.
        context.applicationContext.getSharedPreferences(PREFS_LAST_URLS, Context.MODE_PRIVATE)
            .edit().remove(accountId).apply()
    }

    fun scanUsageNow(webView: WebView) {
        // Install the observer script, then run a manual sync (__museSyncUsageNow resolves action id).
        webView.evaluateJavascript(USAGE_OBSERVER_JS) {
            webView.evaluateJavascript("window.__museSyncUsageNow&&window.__museSyncUsageNow(true)", null)
        }
    }

    /**
     * An inner class so it can reach the manager's callback maps and mainHandler. Every method is
     * called from page script on a background thread.
     */
    private inner class MuseUsageBridge(
        private val appContext: Context,
        private val accountId: String
    ) {
        @JavascriptInterface
        fun onUrlChanged(url: String) {
            // Applies the same filters as direct calls, so login and auth URLs reported by the
            // page are not stored.
            saveLastMuseUrl(appContext, accountId, url)
        }

        @JavascriptInterface
        fun onUsageParsed(jsonPayload: String, isManual: Boolean) {
            // Each percentage is null when the key is missing or JSON null; otherwise it is
            // clamped to 0..100, so 130 becomes 100 and -5 becomes 0. Missing strings become
            // empty. Malformed JSON makes the whole payload null.
            val quota = try {
                val o = JSONObject(jsonPayload)
                MuseUsageQuota(
                    planName = o.optString("planName", "").trim(),
                    weeklyUsedPercent = if (o.has("weeklyUsedPercent") && !o.isNull("weeklyUsedPercent")) {
                        o.optInt("weeklyUsedPercent").coerceIn(0, 100)
                    } else {
                        null
                    },
                    weeklyResetText = o.optString("weeklyResetText", "").trim(),
                    additionalUsedPercent = if (o.has("additionalUsedPercent") && !o.isNull("additionalUsedPercent")) {
                        o.optInt("additionalUsedPercent").coerceIn(0, 100)
                    } else {
                        null
                    },
                    additionalLeftText = o.optString("additionalLeftText", "").trim(),
                    additionalPermanent = o.optBoolean("additionalPermanent", false),
                    syncedAtEpochMs = System.currentTimeMillis()
                )
            } catch (_: Throwable) {
                null
            } ?: return
            // A payload without either percentage is dropped and no callback fires.
            if (quota.weeklyUsedPercent == null && quota.additionalUsedPercent == null) return
            mainHandler.post {
                usageCallbacks[accountId]?.invoke(quota, isManual)
            }
        }

        @JavascriptInterface
        fun onSyncFailed() {
            // Fired by the page only after a manual sync finds no quota through the direct fetch
            // or the page text.
            mainHandler.post {
                syncFailedCallbacks[accountId]?.invoke()
            }
        }

        @JavascriptInterface
        fun onIdentityDetected(name: String) {
            // Blank names are dropped; others arrive trimmed.
            val trimmed = name.trim()
            if (trimmed.isEmpty()) return
            postToWebView { identityCallbacks[accountId]?.invoke(trimmed) }
        }

        @JavascriptInterface
        fun onSessionStatus(vmState: String?, vmName: String?, expired: Boolean) {
            // The script sends empty strings for unknown values, and they become null here.
            val st = vmState?.trim()?.takeIf { it.isNotEmpty() }
            val vm = vmName?.trim()?.takeIf { it.isNotEmpty() }
            postToWebView { sessionStatusCallbacks[accountId]?.invoke(st, vm, expired) }
        }

        @JavascriptInterface
        fun onIncomingMessage(preview: String) {
            // The preview is trimmed but may be empty; the page caps it at 140 characters.
            val clean = preview.trim()
            postToWebView { incomingMessageCallbacks[accountId]?.invoke(clean) }
        }

        @JavascriptInterface
        fun onApprovalsUpdated(count: Int) {
            // A negative count is delivered as 0.
            postToWebView { approvalsCallbacks[accountId]?.invoke(count.coerceAtLeast(0)) }
        }

        @JavascriptInterface
        fun onScheduledTasksUpdated(tasksJson: String) {
            // For example, ["Scheduled tasks"," Daily "] becomes ["Scheduled tasks","Daily"].
            // Invalid JSON gives an empty list, and that empty list is still delivered.
            val tasks = try {
                val arr = JSONArray(tasksJson)
                buildList {
                    for (i in 0 until arr.length()) {
                        val t = arr.optString(i, "").trim()
                        if (t.isNotEmpty()) add(t)
                    }
                }
            } catch (_: Throwable) {
                emptyList()
            }
            postToWebView { scheduledTasksCallbacks[accountId]?.invoke(tasks) }
        }

        /**
         * Posts to the main-thread handler, not to any WebView.
         */
        private fun postToWebView(block: () -> Unit) {
            mainHandler.post { block() }
        }
    }

    companion object {
        /** Gives a new view its account's page client; a low-end device skips off-screen pre-rastering. */
        fun setupWebView(webView: WebView, isLowEndDevice: Boolean, manager: MuseWebViewManager, account: MuseAccount, context: Context) {
            webView.webViewClient = MuseWebViewClient(context, manager, account)
            webView.settings.offscreenPreRaster = !isLowEndDevice
        }

        /**
         * Runs only on hosts containing the checked text, and each part is guarded by a window
         * flag so re-evaluation does not install it twice. It makes document.hidden read false and
         * visibilityState read visible, and wraps pushState, replaceState and popstate to report
         * each URL change. It defines __museSyncUsageNow, which tries a direct POST and then the
         * page text, fires onSyncFailed only for a manual sync that finds nothing, and first runs
         * itself 1400 ms after install.
         */
        internal const val USAGE_OBSERVER_JS = """(function() {
  if (!location.hostname || location.hostname.indexOf('muse.ai') === -1) return;

  if (!window.__museVisibilityPatched) {
    window.__museVisibilityPatched = true;
    try {
      Object.defineProperty(document, 'hidden', {
        configurable: true,
        get: function() { return false; }
      });
      Object.defineProperty(document, 'visibilityState', {
        configurable: true,
        get: function() { return 'visible'; }
      });
    } catch (e) {}
  }

  if (!window.__museUrlTrackerInstalled) {
    window.__museUrlTrackerInstalled = true;
    var notifyUrl = function() {
      try {
        if (window.MuseContainerBridge && window.MuseContainerBridge.onUrlChanged) {
          window.MuseContainerBridge.onUrlChanged(String(location.href || ''));
        }
      } catch (e) {}
    };
    var origPush = history.pushState;
    var origReplace = history.replaceState;
    if (origPush) {
      history.pushState = function() {
        var r = origPush.apply(this, arguments);
        notifyUrl();
        return r;
      };
    }
    if (origReplace) {
      history.replaceState = function() {
        var r = origReplace.apply(this, arguments);
        notifyUrl();
        return r;
      };
    }
    window.addEventListener('popstate', notifyUrl);
    notifyUrl();
  }

  var FALLBACK_SUB_ACTION_ID = '406cd44441421b58cea8309747129141947de9f499';

  function parseSubscriptionObject(sub) {
    if (!sub || typeof sub !== 'object') return null;
    var usage = sub.usage || {};
    var weeklyPct = typeof usage.percentUsed === 'number' ? Math.round(usage.percentUsed) : null;
    if (weeklyPct === null && typeof sub.usageRowValueLabel === 'string') {
      var wm = sub.usageRowValueLabel.match(/(\d{1,3})\s*%/);
      if (wm) weeklyPct = parseInt(wm[1], 10);
    }

    var resetText = '';
    if (typeof sub.statusSubtitle === 'string' && sub.statusSubtitle.trim()) {
      resetText = sub.statusSubtitle
        .replace(/^weekly\s+limit\s+resets?(?:\s+on)?\s+/i, '')
        .replace(/^resets?(?:\s+on)?\s+/i, '')
        .trim();
    } else if (typeof usage.resetsAt === 'number' && usage.resetsAt > 0) {
      try {
        var d = new Date(usage.resetsAt * 1000);
        resetText = d.toLocaleDateString('en-US', { month: 'short', day: 'numeric' });
      } catch (e) {}
    }

    var planName = '';
    if (typeof sub.usageRowLabel === 'string' && sub.usageRowLabel.trim()) {
      planName = sub.usageRowLabel.trim();
    } else if (sub.tier && typeof sub.tier.name === 'string') {
      planName = sub.tier.name.trim();
    }

    var addPct = null;
    var addLeft = '';
    if (typeof sub.topupRowValueLabel === 'string' && sub.topupRowValueLabel.trim()) {
      var am = sub.topupRowValueLabel.match(/(\d{1,3})\s*%\s*used(?:\s*\(([^)]+)\))?/i);
      if (am) {
        addPct = parseInt(am[1], 10);
        if (am[2]) addLeft = am[2].trim();
      } else {
        addLeft = sub.topupRowValueLabel.trim();
      }
    }
    if (addPct === null && typeof sub.topupTotal === 'number' && sub.topupTotal > 0 && typeof sub.topupBalance === 'number') {
      addPct = Math.max(0, Math.min(100, Math.round((1 - (sub.topupBalance / sub.topupTotal)) * 100)));
    }
    var addPermanent = !!(
      (typeof sub.topupTotal === 'number' && sub.topupTotal > 0) ||
      (typeof sub.topupBalance === 'number' && sub.topupBalance > 0) ||
      (typeof sub.topupRowLabel === 'string' && sub.topupRowLabel.trim())
    );

    if (weeklyPct === null && addPct === null) return null;
    return {
      planName: planName,
      weeklyUsedPercent: weeklyPct,
      weeklyResetText: resetText,
      additionalUsedPercent: addPct,
      additionalLeftText: addLeft,
      additionalPermanent: addPermanent
    };
  }

  function parseRscText(text) {
    if (!text || text.indexOf('"subscription"') === -1) return null;
    var lines = text.split(/\r?\n/);
    for (var i = 0; i < lines.length; i++) {
      var line = lines[i].trim();
      var colonIdx = line.indexOf(':');
      var jsonPart = colonIdx > 0 && colonIdx <= 4 ? line.slice(colonIdx + 1) : line;
      if (jsonPart.charAt(0) !== '{') continue;
      try {
        var parsed = JSON.parse(jsonPart);
        if (parsed && parsed.subscription) {
          return parseSubscriptionObject(parsed.subscription);
        }
      } catch (e) {}
    }
    return null;
  }

  function extractDomUsage() {
    var body = document.body;
    if (!body) return null;
    var rawText = body.innerText || '';
    if (!rawText || (rawText.indexOf('% used') === -1 && rawText.indexOf('Weekly limit') === -1)) {
      return null;
    }

    var lines = rawText.split(/\r?\n/).map(function(s) { return s.trim(); }).filter(Boolean);
    var usageIdx = -1;
    for (var i = 0; i < lines.length; i++) {
      if (/^usage$/i.test(lines[i])) {
        usageIdx = i;
        break;
      }
    }

    var slice = usageIdx >= 0 ? lines.slice(usageIdx + 1, usageIdx + 24) : lines;
    var endIdx = slice.length;
    for (var j = 0; j < slice.length; j++) {
      if (/^(language|appearance|meta account|redeem invite code)$/i.test(slice[j])) {
        endIdx = j;
        break;
      }
    }
    var block = slice.slice(0, endIdx);
    var addIdx = -1;
    for (var k = 0; k < block.length; k++) {
      if (/additional\s+tokens/i.test(block[k])) {
        addIdx = k;
        break;
      }
    }

    var weeklyLines = addIdx >= 0 ? block.slice(0, addIdx) : block;
    var addLines = addIdx >= 0 ? block.slice(addIdx) : [];

    var weeklyText = weeklyLines.join('\n');
    var addText = addLines.join('\n');

    var weeklyPctMatch = weeklyText.match(/(\d{1,3})\s*%\s*used/i);
    var weeklyResetMatch = weeklyText.match(/weekly\s+limit\s+resets?(?:\s+on)?\s+([^\n]+)/i);
    var planName = '';
    for (var p = 0; p < weeklyLines.length; p++) {
      var line = weeklyLines[p];
      if (/%|\bweekly\b|\bupgrade\b|\bnever expires\b/i.test(line)) continue;
      if (line.length >= 2 && line.length <= 36) {
        planName = line;
        break;
      }
    }

    var addPctMatch = addText.match(/(\d{1,3})\s*%\s*used(?:\s*\(([^)]+)\))?/i);
    var addLeftMatch = addText.match(/\(([^)]*(?:left|tokens)[^)]*)\)/i);
    var addPermanent = /never\s+expires/i.test(addText);

    var weeklyPct = weeklyPctMatch ? parseInt(weeklyPctMatch[1], 10) : null;
    var addPct = addPctMatch ? parseInt(addPctMatch[1], 10) : null;
    if (weeklyPct === null && addPct === null) return null;

    return {
      planName: planName,
      weeklyUsedPercent: weeklyPct,
      weeklyResetText: weeklyResetMatch ? weeklyResetMatch[1].trim() : '',
      additionalUsedPercent: addPct,
      additionalLeftText: addPctMatch && addPctMatch[2]
        ? addPctMatch[2].trim()
        : (addLeftMatch ? addLeftMatch[1].trim() : ''),
      additionalPermanent: addPermanent
    };
  }

  function emitQuota(parsed, isManual) {
    if (!parsed) return false;
    var key = JSON.stringify(parsed);
    if (isManual || window.__museLastUsagePayload !== key) {
      window.__museLastUsagePayload = key;
      if (window.MuseContainerBridge && window.MuseContainerBridge.onUsageParsed) {
        window.MuseContainerBridge.onUsageParsed(key, !!isManual);
      }
    }
    return true;
  }

  async function resolveSubscriptionActionId() {
    if (window.__museSubActionId) return window.__museSubActionId;
    try {
      var scripts = document.querySelectorAll('script[src*="/_next/static/"]');
      for (var i = 0; i < scripts.length; i++) {
        var src = scripts[i].src;
        if (!src) continue;
        try {
          var res = await window.__museRawFetch(src, { cache: 'force-cache' });
          var txt = await res.text();
          var m = txt.match(/["']([0-9a-f]{40,42})["'][^;\n]{0,120}"fetchSubscriptionAction"/);
          if (m && m[1]) {
            window.__museSubActionId = m[1];
            return m[1];
          }
        } catch (e) {}
      }
    } catch (e) {}
    return FALLBACK_SUB_ACTION_ID;
  }

  async function fetchQuotaDirect(isManual) {
    if (window.__museQuotaFetching) return false;
    window.__museQuotaFetching = true;
    try {
      var actionId = await resolveSubscriptionActionId();
      var endpoints = [location.pathname || '/', '/'];
      for (var ei = 0; ei < endpoints.length; ei++) {
        var res = await window.__museRawFetch(endpoints[ei], {
          method: 'POST',
          credentials: 'include',
          headers: {
            'Accept': 'text/x-component',
            'Content-Type': 'text/plain;charset=UTF-8',
            'Next-Action': actionId
          },
          body: JSON.stringify([{ includeAgreement: false }])
        });
        if (res && res.ok) {
          var txt = await res.text();
          var parsed = parseRscText(txt);
          if (parsed) {
            return emitQuota(parsed, isManual);
          }
        }
      }
    } catch (e) {
    } finally {
      window.__museQuotaFetching = false;
    }
    return false;
  }

  window.__museSyncUsageNow = async function(isManual) {
    var ok = await fetchQuotaDirect(isManual);
    if (!ok) {
      var domParsed = extractDomUsage();
      ok = emitQuota(domParsed, isManual);
    }
    if (!ok && isManual && window.MuseContainerBridge && window.MuseContainerBridge.onSyncFailed) {
      window.MuseContainerBridge.onSyncFailed();
    }
    return ok;
  };

  if (!window.__museRawFetch) {
    window.__museRawFetch = window.fetch.bind(window);
    window.fetch = async function() {
      var args = arguments;
      var url = typeof args[0] === 'string' ? args[0] : (args[0] && args[0].url) || '';
      var res = await window.__museRawFetch.apply(window, args);
      try {
        if (url && url.indexOf('/api/session') !== -1) {
          var sClone = res.clone();
          sClone.json().then(function(sData) {
            if (window.MuseContainerBridge && window.MuseContainerBridge.onSessionStatus) {
              window.MuseContainerBridge.onSessionStatus(
                sData && (sData.vm_state || sData.status) ? String(sData.vm_state || sData.status) : '',
                sData && sData.vm_name ? String(sData.vm_name) : '',
                res.status === 401
              );
            }
          }).catch(function() {
            if (res.status === 401 && window.MuseContainerBridge && window.MuseContainerBridge.onSessionStatus) {
              window.MuseContainerBridge.onSessionStatus('', '', true);
            }
          });
        } else if (res.status === 401 && url && url.indexOf('muse.ai') !== -1) {
          if (window.MuseContainerBridge && window.MuseContainerBridge.onSessionStatus) {
            window.MuseContainerBridge.onSessionStatus('', '', true);
          }
        }
        if (url && (url === '/' || url.indexOf('muse.ai/') !== -1) && url.indexOf('/api/falco') === -1) {
          var clone = res.clone();
          clone.text().then(function(txt) {
            var subParsed = parseRscText(txt);
            if (subParsed) {
              emitQuota(subParsed, false);
            } else if (/\/api\/hatch\/.*(chat|message|run|agent|stream)/i.test(url)) {
              if (window.__musePostChatTimer) clearTimeout(window.__musePostChatTimer);
              window.__musePostChatTimer = setTimeout(function() {
                window.__museSyncUsageNow(false);
              }, 2200);
            }
          }).catch(function() {});
        }
      } catch (e) {}
      return res;
    };
  }

  if (!window.__museUsageObserverInstalled) {
    window.__museUsageObserverInstalled = true;
    var timer = null;
    var observer = new MutationObserver(function() {
      if (timer) clearTimeout(timer);
      timer = setTimeout(function() {
        var domParsed = extractDomUsage();
        if (domParsed) emitQuota(domParsed, false);
      }, 500);
    });
    if (document.body) {
      observer.observe(document.body, { childList: true, subtree: true, characterData: true });
    }
  }

  if (!window.__museExtendedObserversInstalled) {
    window.__museExtendedObserversInstalled = true;
    window.__musePageSettled = false;
    window.__museInBackground = false;
    window.__museBgBaselineText = '';
    window.__museBgLastEmittedText = '';
    window.__museBgPollTimer = null;
    window.__museLastAssistantCount = 0;
    window.__museLastAssistantText = '';
    window.__musePendingPreview = '';
    window.__museReplyDebounce = null;
    window.__museLastIdentity = '';
    window.__museLastApprovals = -1;
    window.__museLastTasksJson = '';

    function queryAssistantNodes() {
      var primary = document.querySelectorAll(
        '[data-message-item][data-message-role="assistant"], ' +
        '[data-message-author-role="assistant"], ' +
        '[data-testid*="assistant-message" i], ' +
        '[aria-label*="Assistant message" i], ' +
        '[data-role="assistant"]'
      );
      if (primary && primary.length > 0) return primary;
      return document.querySelectorAll('main [class*="prose"], main article');
    }

    function extractCleanText(el) {
      if (!el) return '';
      return String(el.innerText || el.textContent || '').replace(/\s+/g, ' ').trim();
    }

    /** Main readable text without clock times — for background body-delta path. */
    function getReadableBodyText() {
      try {
        var root = document.querySelector('main') || document.body;
        if (!root) return '';
        var raw = String(root.innerText || '');
        // Drop clock/time text so time updates do not look like a new reply.
        raw = raw.replace(/\b\d{1,2}:\d{2}(?::\d{2})?\b/g, '');
        return raw.replace(/\s+/g, ' ').trim();
      } catch (e) {
        return '';
      }
    }

    function checkBackgroundBodyDelta() {
      try {
        if (!window.__museInBackground || !window.__museBgReady) return;
        var nowText = getReadableBodyText();
        if (!nowText) return;
        if (!window.__museBgBaselineText) {
          window.__museBgBaselineText = nowText;
          return;
        }
        var grew = nowText.length - window.__museBgBaselineText.length >= 12;
        var tailNow = nowText.slice(-140);
        if (grew && tailNow !== window.__museBgLastEmittedText) {
          window.__museBgBaselineText = nowText;
          window.__museBgLastEmittedText = tailNow;
          if (window.MuseContainerBridge && window.MuseContainerBridge.onIncomingMessage) {
            window.MuseContainerBridge.onIncomingMessage(tailNow);
          }
        }
      } catch (e) {}
    }

    window.__museSetBackground = function(inBg) {
      window.__museInBackground = !!inBg;
      window.__museBgReady = false;
      if (window.__museBgPollTimer) {
        clearInterval(window.__museBgPollTimer);
        window.__museBgPollTimer = null;
      }
      if (window.__museBgArmTimer) {
        clearTimeout(window.__museBgArmTimer);
        window.__museBgArmTimer = null;
      }
      if (window.__museReplyDebounce) {
        clearTimeout(window.__museReplyDebounce);
        window.__museReplyDebounce = null;
      }
      if (window.__museInBackground) {
        window.__museBgBaselineText = getReadableBodyText();
        window.__museBgLastEmittedText = window.__museBgBaselineText.slice(-140);
        window.__museBgArmTimer = setTimeout(function() {
          if (!window.__museInBackground) return;
          window.__museBgReady = true;
          window.__museBgPollTimer = setInterval(checkBackgroundBodyDelta, 1500);
        }, 800);
      } else {
        window.__museBgBaselineText = '';
        window.__museBgLastEmittedText = '';
        var msgs = queryAssistantNodes();
        window.__museLastAssistantCount = msgs.length;
        window.__museLastAssistantText = msgs.length > 0 ? extractCleanText(msgs[msgs.length - 1]) : '';
      }
    };

    function probeSessionOnce() {
      try {
        if (window.__museSessionProbed) return;
        window.__museSessionProbed = true;
        window.__museRawFetch('/api/session', { credentials: 'include' }).then(function(r) {
          if (!r.ok) {
            if (r.status === 401 && window.MuseContainerBridge && window.MuseContainerBridge.onSessionStatus) {
              window.MuseContainerBridge.onSessionStatus('', '', true);
            }
            return null;
          }
          return r.json();
        }).then(function(sData) {
          if (sData && window.MuseContainerBridge && window.MuseContainerBridge.onSessionStatus) {
            var st = sData.vm_state || sData.status || (sData.vm && sData.vm.state) || '';
            var nm = sData.vm_name || (sData.vm && sData.vm.name) || '';
            if (st || nm) {
              window.MuseContainerBridge.onSessionStatus(String(st), String(nm), false);
            }
          }
        }).catch(function() {});
      } catch (e) {}
    }

    function detectIdentity() {
      try {
        var t = document.title || '';
        var m = t.match(/Chat\s*[—\-]\s*(.+)$/i);
        var name = m && m[1] ? m[1].trim() : '';
        if (!name) {
          var idEl = document.querySelector('[data-testid="hatch-status-panel-sliding-surface"] [data-testid*="identity"], header [data-testid*="user"]');
          if (idEl && idEl.textContent) name = idEl.textContent.trim().split('\n')[0].trim();
        }
        if (name && name !== window.__museLastIdentity && window.MuseContainerBridge && window.MuseContainerBridge.onIdentityDetected) {
          window.__museLastIdentity = name;
          window.MuseContainerBridge.onIdentityDetected(name);
        }
      } catch (e) {}
    }

    function detectPanelState() {
      try {
        var panel = document.querySelector('[data-testid="hatch-status-panel-sliding-surface"]');
        if (!panel) return;
        var text = panel.innerText || '';

        var apprMatch = text.match(/Approvals?\s*\(?(\d+)\)?/i);
        var apprCount = apprMatch ? parseInt(apprMatch[1], 10) : 0;
        if (apprCount !== window.__museLastApprovals && window.MuseContainerBridge && window.MuseContainerBridge.onApprovalsUpdated) {
          window.__museLastApprovals = apprCount;
          window.MuseContainerBridge.onApprovalsUpdated(apprCount);
        }

        var tasks = [];
        var headings = panel.querySelectorAll('h3');
        for (var i = 0; i < headings.length; i++) {
          var ht = (headings[i].textContent || '').trim();
          if (/scheduled tasks?/i.test(ht)) {
            tasks.push(ht);
            var nextEl = headings[i].nextElementSibling;
            if (nextEl) {
              var items = nextEl.querySelectorAll('li, [role="listitem"], p');
              for (var j = 0; j < items.length && tasks.length < 6; j++) {
                var it = (items[j].textContent || '').trim();
                if (it) tasks.push(it);
              }
            }
          }
        }
        var tJson = JSON.stringify(tasks);
        if (tJson !== window.__museLastTasksJson && window.MuseContainerBridge && window.MuseContainerBridge.onScheduledTasksUpdated) {
          window.__museLastTasksJson = tJson;
          window.MuseContainerBridge.onScheduledTasksUpdated(tJson);
        }
      } catch (e) {}
    }

    function detectIncomingAssistant() {
      try {
        if (!window.__museInBackground) return;
        var msgs = queryAssistantNodes();
        var count = msgs.length;
        var last = count > 0 ? msgs[count - 1] : null;
        var lastText = extractCleanText(last);

        if (!window.__musePageSettled) {
          window.__museLastAssistantCount = count;
          window.__museLastAssistantText = lastText;
          return;
        }

        var countIncreased = count > window.__museLastAssistantCount;
        var textChangedSignificantly = count > 0 && lastText.length >= 6 &&
          (lastText !== window.__museLastAssistantText) &&
          (lastText.length - window.__museLastAssistantText.length >= 6 || countIncreased);

        if (countIncreased || textChangedSignificantly) {
          window.__museLastAssistantCount = count;
          window.__musePendingPreview = lastText.slice(0, 140) || 'Pesan baru dari Muse';

          if (window.__museReplyDebounce) clearTimeout(window.__museReplyDebounce);
          window.__museReplyDebounce = setTimeout(function() {
            var latestMsgs = queryAssistantNodes();
            var latestEl = latestMsgs.length > 0 ? latestMsgs[latestMsgs.length - 1] : null;
            var finalText = extractCleanText(latestEl) || window.__musePendingPreview;
            if (finalText && finalText !== window.__museLastAssistantText) {
              window.__museLastAssistantText = finalText;
              if (window.MuseContainerBridge && window.MuseContainerBridge.onIncomingMessage) {
                window.MuseContainerBridge.onIncomingMessage(finalText.slice(0, 140));
              }
            }
          }, 1400);
        }
      } catch (e) {}
    }

    if (window.Notification && !window.__museNotifHooked) {
      window.__museNotifHooked = true;
      var OrigNotif = window.Notification;
      window.Notification = function(title, opts) {
        try {
          var body = (opts && opts.body) ? String(opts.body) : String(title || '');
          if (window.MuseContainerBridge && window.MuseContainerBridge.onIncomingMessage) {
            window.MuseContainerBridge.onIncomingMessage(body.slice(0, 140));
          }
        } catch (e) {}
        return new OrigNotif(title, opts);
      };
      window.Notification.permission = OrigNotif.permission;
      window.Notification.requestPermission = OrigNotif.requestPermission ? OrigNotif.requestPermission.bind(OrigNotif) : undefined;
    }

    setTimeout(function() {
      window.__musePageSettled = true;
      detectIdentity();
      detectPanelState();
      probeSessionOnce();
      var msgs = queryAssistantNodes();
      window.__museLastAssistantCount = msgs.length;
      window.__museLastAssistantText = msgs.length > 0 ? extractCleanText(msgs[msgs.length - 1]) : '';
    }, 2500);

    var extTimer = null;
    var extObserver = new MutationObserver(function() {
      if (extTimer) clearTimeout(extTimer);
      extTimer = setTimeout(function() {
        detectIdentity();
        detectPanelState();
        detectIncomingAssistant();
        checkBackgroundBodyDelta();
      }, 600);
    });
    if (document.body) {
      extObserver.observe(document.body, { childList: true, subtree: true, characterData: true });
    }
  }

  if (!window.__museInitialSyncScheduled) {
    window.__museInitialSyncScheduled = true;
    setTimeout(function() {
      window.__museSyncUsageNow(false);
    }, 1400);
  }
})();"""

        /** Hard cap on simultaneously warm WebViews. */
        private const val MAX_WARM_WEBVIEWS = 6

        /** Last in-app Muse URL saved per account id. */
        private const val PREFS_LAST_URLS = "muse_last_urls"

        /**
         * Resolve the URL to open for an account: its last visited Muse app location on this
         * device, else the account's configured target URL.
         */
        fun resolveInitialUrl(context: Context, account: MuseAccount): String {
            // Reads the key written by saveLastMuseUrl; a stored value is trimmed before it is
            // checked.
            val saved = context.applicationContext
                .getSharedPreferences(PREFS_LAST_URLS, Context.MODE_PRIVATE)
                .getString(account.id, null)
                ?.trim()
            // The saved URL is used only when it is https with a muse.ai host; for example, a
            // stored blank string falls back to account.targetUrl. Login paths are not rechecked
            // here, because saveLastMuseUrl never stores them.
            return if (!saved.isNullOrBlank() && saved.startsWith("https://") &&
                isMuseUrl(saved)) saved else account.targetUrl
        }

        /** True when the URL's host is muse.ai or one of its subdomains, in any letter case. */
        fun isMuseUrl(url: String): Boolean =
            Uri.parse(url).host?.lowercase(Locale.ROOT)?.let { it == "muse.ai" || it.endsWith(".muse.ai") } == true
    }
}

/*
 * Supplies the WebViewClient for each account's WebView, plus a script that clicks approval
 * buttons automatically.
 */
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
        // Only pages on muse.ai or its subdomains, in any letter case, are saved and get the scripts.
        if (url != null && MuseWebViewManager.isMuseUrl(url)) {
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
        // Read before destroyWebView, which drops the account's callbacks.
        val callback = manager.rendererGoneCallbacks[account.id]
        manager.destroyWebView(account.id, false)
        callback?.invoke()
        // Returning true tells the WebView the crash was handled, so the app process is not killed
        // along with the renderer.
        return true
    }
}
