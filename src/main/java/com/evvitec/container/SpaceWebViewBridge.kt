/*
 * Sends one group-room turn to a member's muse.ai chat page, which is loaded in a WebView for that
 * member's account, and reads back the reply. dispatchTurn gets the WebView from the injected
 * factory on the main thread and wakes it with pokeWebView. It then polls awaitComposerReady until
 * a chat box exists, records a baseline of message counts, optionally attaches a pending file,
 * submits the built prompt and polls awaitAssistantReply until the reply text stops changing.
 * Every page interaction goes through evalJson, which runs a JavaScript snippet and parses its
 * JSON result. The snippets in the companion share the findComposer and assistant-query helpers
 * through string interpolation.
 */
package com.evvitec.container

import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import com.evvitec.container.ui.MuseAccount
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The factory is only called inside Dispatchers.Main. A null return makes warmAccounts report
 * false for that member and makes dispatchTurn fail before it touches any page.
 */
class SpaceWebViewBridge(internal val prepareAccountWebView: (MuseAccount) -> WebView?) {

    /** Siapkan WebView tiap akun sampai kotak chat muse.ai siap; hasilnya satu nilai per anggota. */
    suspend fun warmAccounts(members: List<RoomMember>): List<Boolean> = coroutineScope {
        // Each member gets its own async child, so all WebViews warm at the same time. awaitAll
        // keeps the results in the same order as members. Because of coroutineScope, an exception
        // thrown in one child cancels the others. An empty list yields an empty list.
        members.map { member ->
            async {
                val webView = withContext(Dispatchers.Main) { prepareAccountWebView(member.account) }
                    ?: return@async false
                pokeWebView(webView)
                // Only READY counts as warmed. LOGIN_REQUIRED and TIMEOUT both become false, so a
                // caller of warmAccounts cannot tell them apart.
                awaitComposerReady(webView, member.account.label) == ComposerState.READY
            }
        }.awaitAll()
    }

    /**
     * Returns the cleaned reply text on success. Every handled failure is a Result.failure
     * wrapping an IllegalStateException with a user-facing message, while exceptions thrown by
     * WebView calls propagate. onProgress runs in the caller's coroutine context and is not forced
     * onto Main.
     */
    suspend fun dispatchTurn(
        member: RoomMember,
        roomName: String,
        allMembers: List<RoomMember>,
        recentMessages: List<SpaceMessage>,
        latestUserText: String,
        replyTo: SpaceMessage? = null,
        onProgress: (String) -> Unit,
    ): Result<String> {
        val account = member.account
        onProgress("Membangunkan ${account.label}...")
        val webView = withContext(Dispatchers.Main) { AccountWebViewLoader(this@SpaceWebViewBridge, account).load() }
            ?: return Result.failure(IllegalStateException("Gagal menyiapkan WebView untuk ${account.label}"))

        // The poke comes before probing so that a backgrounded WebView resumes its timers and
        // renders. Without it, the composer probe could keep failing until TIMEOUT.
        pokeWebView(webView)

        when (awaitComposerReady(webView, account.label, onProgress)) {
            ComposerState.LOGIN_REQUIRED -> return Result.failure(
                IllegalStateException("${account.label} belum login di muse.ai. Buka tab Akun untuk login dulu."),
            )
            ComposerState.TIMEOUT -> return Result.failure(
                IllegalStateException("Halaman chat ${account.label} belum siap. Coba buka akun sekali lalu ulangi."),
            )
            ComposerState.READY -> Unit
        }

        // The baseline is read before anything is attached or submitted. If evalJson returns null,
        // all three values fall back to 0 or empty. In that case, when the user marker is not
        // found, the reply poll treats every existing assistant node as new.
        val baseline = evalJson(webView, CAPTURE_BASELINE_JS)
        val baseUserCount = baseline?.optInt("userCount", 0) ?: 0
        val baseAssistantCount = baseline?.optInt("assistantCount", 0) ?: 0
        val baseAssistantText = baseline?.optString("lastAssistantText", "") ?: ""

        val prompt = buildTurnPrompt(member, roomName, allMembers, recentMessages, latestUserText, replyTo)

        // Lampiran yang menunggu diunggah ke composer sebelum prompt dikirim.
        SpaceAttachment.ambil()?.let { (nama, mime, b64) ->
            onProgress("Mengunggah lampiran $nama...")
            // The prompt is still sent whether or not the upload reported ok.
            lampirkanFile(webView, nama, mime, b64)
        }

        onProgress("Mengirim ke ${account.label}...")
        // False means none of submitPrompt's checks confirmed a send and no native tap on a Send
        // button was made.
        if (!submitPrompt(webView, prompt)) {
            return Result.failure(IllegalStateException("Gagal mengirim pesan ke kotak chat ${account.label}."))
        }

        onProgress("${account.label} sedang menjawab...")
        // The marker is the raw latestUserText, not the whole prompt. The poll finds the sent user
        // bubble by searching new user nodes for this text, which works because buildTurnPrompt
        // embeds it verbatim. onStillThinking receives elapsed seconds on every poll, and progress
        // is shown only from 8 s on.
        val reply = awaitAssistantReply(
            view = webView,
            baselineUserCount = baseUserCount,
            baselineAssistantCount = baseAssistantCount,
            baselineAssistantText = baseAssistantText,
            userMessageMarker = latestUserText,
            onStillThinking = { wait ->
                if (wait >= 8) onProgress("${account.label} memproses (${wait}d)...")
            },
        )

        // A null or blank reply, meaning the deadline passed or the page was still generating at
        // the end, becomes a failure. Otherwise cleanReplyText strips trailing button labels and
        // caps the length.
        return if (reply.isNullOrBlank()) {
            Result.failure(
                IllegalStateException("${account.label}: balasan belum terbaca. Cek halaman Muse akun ini."),
            )
        } else {
            Result.success(cleanReplyText(reply))
        }
    }

    /**
     * Rebuilds the file in the page from base64 using atob and a byte array. It first tries the
     * first file input, setting its files through a DataTransfer and firing change. Failing that,
     * it dispatches a drop event on the first textarea or contenteditable found by querySelector,
     * not by findComposer. The name, MIME type and data are embedded with JSONObject.quote, so
     * quotes or newlines in them cannot break the script. Returns true only when the script
     * reports ok.
     */
    private suspend fun lampirkanFile(view: WebView, nama: String, mime: String, base64: String): Boolean {
        val js = """
            (function() {
              try {
                var bin = atob(${JSONObject.quote(base64)});
                var bytes = new Uint8Array(bin.length);
                for (var i = 0; i < bin.length; i++) bytes[i] = bin.charCodeAt(i);
                var file = new File([bytes], ${JSONObject.quote(nama)}, { type: ${JSONObject.quote(mime)} });
                var input = document.querySelector('input[type="file"]');
                if (input) {
                  var dt = new DataTransfer();
                  dt.items.add(file);
                  input.files = dt.files;
                  input.dispatchEvent(new Event('change', { bubbles: true }));
                  return JSON.stringify({ ok: true, via: 'input' });
                }
                var composer = document.querySelector('textarea, [contenteditable="true"]');
                if (composer) {
                  var dt2 = new DataTransfer();
                  dt2.items.add(file);
                  composer.dispatchEvent(new DragEvent('drop', { bubbles: true, dataTransfer: dt2 }));
                  return JSON.stringify({ ok: true, via: 'drop' });
                }
                return JSON.stringify({ ok: false });
              } catch (e) { return JSON.stringify({ ok: false, err: String(e) }); }
            })();
        """.trimIndent()
        val hasil = evalJson(view, js)
        delay(1500) // beri waktu front-end memproses lampiran sebelum teks di-inject
        return hasil?.optBoolean("ok") == true
    }

    /**
     * READY requires a composer on a host containing muse.ai. LOGIN_REQUIRED needs ten consecutive
     * login-looking probes. TIMEOUT is returned after all attempts fail.
     */
    internal enum class ComposerState { READY, LOGIN_REQUIRED, TIMEOUT }

    /**
     * Polls PROBE_COMPOSER_JS with 250 ms gaps. A null probe result just waits and retries without
     * touching the login streak. Real elapsed time exceeds the sum of the delays, because each
     * evalJson round trip adds its own time.
     */
    internal suspend fun awaitComposerReady(
        view: WebView,
        accountLabel: String,
        onProgress: (String) -> Unit = {},
    ): ComposerState {
        // Counts consecutive probes that look like a login page. Any non-null probe that is
        // neither ready nor login-like resets it to 0, so a brief login-like page during a
        // redirect does not end the wait. For example, nine login probes, one normal probe, then
        // ten more login probes returns LOGIN_REQUIRED on the tenth of the second run.
        var loginStreak = 0
        repeat(52) { attempt -> // ~13s
            val state = evalJson(view, PROBE_COMPOSER_JS) ?: run {
                delay(250)
                return@repeat
            }
            val hasComposer = state.optBoolean("hasComposer", false)
            val looksLogin = state.optBoolean("looksLogin", false)
            val onMuse = state.optBoolean("onMuse", false)
            when {
                // A composer on a host without muse.ai is not READY. Because the probe only sets
                // looksLogin when no composer exists, that case falls to else and resets the
                // streak.
                hasComposer && onMuse -> return ComposerState.READY
                looksLogin -> {
                    loginStreak++
                    if (loginStreak >= 10) return ComposerState.LOGIN_REQUIRED
                }
                else -> loginStreak = 0
            }
            // Re-pokes the page after about 1, 3.5 and 7 seconds of delays, in case the first wake
            // did not take.
            if (attempt == 4 || attempt == 14 || attempt == 28) pokeWebView(view)
            // The progress message is sent once, at attempt 10, so pages that load quickly show
            // nothing.
            if (attempt == 10) onProgress("Memuat muse.ai untuk $accountLabel...")
            delay(250)
        }
        return ComposerState.TIMEOUT
    }

    /**
     * On Main it resumes JavaScript timers (resumeTimers applies to every WebView in the process),
     * forces visibility, front z-order, a redraw and layout pass, and a one-pixel scroll down and
     * back. It then runs WAKE_MUSE_JS, whose result is discarded.
     */
    internal suspend fun pokeWebView(webView: WebView) {
        withContext(Dispatchers.Main) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.resumeTimers()
            }
            // Pastikan WebView di atas + sedikit gerak → Chrome render surface (bukan hanya JS).
            webView.visibility = View.VISIBLE
            webView.bringToFront()
            webView.invalidate()
            webView.requestLayout()
            webView.scrollBy(0, 1)
            webView.scrollBy(0, -1)
            webView.requestFocus()
            webView.alpha = 1f
            webView.translationZ = 50f
        }
        evalJson(webView, WAKE_MUSE_JS)
    }

    /**
     * Jaga halaman tetap aktif selama menunggu balasan; bila [sendTap], tap tombol Send lagi
     * (tap native bila tombolnya ketemu, selain itu klik lewat JS).
     */
    private suspend fun nudgeBackgroundStream(webView: WebView, sendTap: Boolean) {
        // The whole body, including the evalJson calls, runs inside one Main block, so evalJson's
        // own switch to Main is a no-op here. Unlike pokeWebView, this does not request focus or
        // run the wake script.
        withContext(Dispatchers.Main) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.resumeTimers()
            }
            webView.visibility = View.VISIBLE
            webView.alpha = 1f
            webView.translationZ = 50f
            webView.bringToFront()
            webView.invalidate()
            webView.requestLayout()
            webView.scrollBy(0, 1)
            webView.scrollBy(0, -1)

            if (sendTap) {
                // evalJson suspends until the page answers, so the main thread is not blocked
                // while waiting for the rect.
                val rect = evalJson(webView, FIND_SEND_BUTTON_RECT_JS)
                if (rect?.optBoolean("found", false) == true) {
                    dispatchNativeTap(
                        webView,
                        rect.optDouble("cx", 0.0).toFloat(),
                        rect.optDouble("cy", 0.0).toFloat(),
                        rect.optDouble("vw", 0.0).toFloat(),
                        rect.optDouble("vh", 0.0).toFloat(),
                    )
                } else {
                    // When no Send button rect is found, the JS click script is run instead. It
                    // uses the same search and will usually find nothing either.
                    evalJson(webView, CLICK_SEND_JS)
                }
            }
        }
    }

    /**
     * Converts a CSS-pixel point to view pixels using the ratio of the WebView's size to the page
     * viewport. Example: a button centred at CSS (300, 650) in a 360×720 viewport on a 1080×2160
     * view scales by 3 to (900, 1950). A zero viewport dimension falls back to a scale of 1.
     */
    private suspend fun dispatchNativeTap(
        webView: WebView,
        cssX: Float,
        cssY: Float,
        viewportW: Float,
        viewportH: Float,
    ) {
        withContext(Dispatchers.Main) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.resumeTimers()
            }
            webView.visibility = View.VISIBLE
            webView.alpha = 1f
            webView.translationZ = 50f
            webView.bringToFront()
            webView.invalidate()
            webView.requestFocus()
            val w = webView.width.toFloat()
            val h = webView.height.toFloat()
            val sx = if (viewportW > 0f) w / viewportW else 1f
            val sy = if (viewportH > 0f) h / viewportH else 1f
            // The point is kept at least 1 px inside each edge. maxOf keeps the upper bound at 1
            // or more when the view is 0 or 1 px wide, for example before layout. Without it,
            // coerceIn would throw because its minimum would exceed its maximum, and the tap would
            // instead land at (1, 1).
            val px = (cssX * sx).coerceIn(1f, maxOf(1f, w - 1f))
            val py = (cssY * sy).coerceIn(1f, maxOf(1f, h - 1f))
            sendSyntheticTapPx(webView, px, py)
        }
    }

    /**
     * Sends a down event and an up event at the same point. The up event is stamped 32 ms later in
     * event time but dispatched immediately. Both events are recycled in finally, even if dispatch
     * throws. This method does not switch to Main itself, so the calls in this class make it from
     * inside withContext(Dispatchers.Main).
     */
    internal fun sendSyntheticTapPx(webView: WebView, x: Float, y: Float) {
        // MotionEvent times use the uptime clock, so SystemClock.uptimeMillis is used here rather
        // than wall-clock time.
        val t = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)
        val up = MotionEvent.obtain(t, t + 32, MotionEvent.ACTION_UP, x, y, 0)
        try {
            webView.dispatchTouchEvent(down)
            webView.dispatchTouchEvent(up)
        } finally {
            down.recycle()
            up.recycle()
        }
    }

    /**
     * Focuses the composer with a native tap, injects the text, then tries three ways to send: a
     * native tap on the Send rect, a JS click, and a synthetic Enter. After each attempt it checks
     * whether the composer emptied, which is taken as success. The method also returns true when
     * the JS click reported a clicked button, or at the end when a native Send tap was made even
     * though no check saw the box empty.
     */
    private suspend fun submitPrompt(view: WebView, prompt: String): Boolean {
        // Tap composer dulu agar fokus, lalu inject teks dan kirim.
        val rect = evalJson(view, COMPOSER_RECT_JS)
        if (rect?.optBoolean("found", false) == true) {
            dispatchNativeTap(
                view,
                rect.optDouble("cx", 0.0).toFloat(),
                rect.optDouble("cy", 0.0).toFloat(),
                rect.optDouble("vw", 0.0).toFloat(),
                rect.optDouble("vh", 0.0).toFloat(),
            )
            delay(60)
        }

        // JSONObject.quote turns the prompt into a double-quoted literal with escaped quotes,
        // backslashes and newlines, which the inject script uses directly as a JS string.
        val promptQuoted = JSONObject.quote(prompt)
        val injected = evalJson(view, buildInjectPromptJs(promptQuoted))
        // A failed injection returns before any send attempt, leaving the page unchanged.
        if (injected?.optBoolean("injected", false) != true) {
            Log.w(TAG, "Inject failed: $injected")
            return false
        }
        // Gives the page time to react to the input events before the Send button is looked up,
        // since the rect script skips disabled buttons.
        delay(140)

        // Cari tombol Send lalu tap secara native.
        val sendRect = evalJson(view, FIND_SEND_BUTTON_RECT_JS)
        var sentViaTap = false
        if (sendRect?.optBoolean("found") == true) {
            dispatchNativeTap(
                view,
                sendRect.optDouble("cx", 0.0).toFloat(),
                sendRect.optDouble("cy", 0.0).toFloat(),
                sendRect.optDouble("vw", 0.0).toFloat(),
                sendRect.optDouble("vh", 0.0).toFloat(),
            )
            sentViaTap = true
            delay(220)
            // CHECK_COMPOSER_EMPTY_JS also reports empty when no composer is found at all. So a
            // page that removes its input after sending counts as sent.
            if (evalJson(view, CHECK_COMPOSER_EMPTY_JS)?.optBoolean("isEmpty") == true) {
                return true
            }
        }

        // Reached when the native tap was not made or did not empty the box. In the second case,
        // the page receives both a tap and a click.
        val clicked = evalJson(view, CLICK_SEND_JS)
        delay(280)
        if (evalJson(view, CHECK_COMPOSER_EMPTY_JS)?.optBoolean("isEmpty") == true) {
            return true
        }
        // A reported click counts as success even if the composer still holds text.
        if (clicked?.optBoolean("clicked") == true) {
            return true
        }

        // Upaya terakhir: kirim Enter ke composer.
        evalJson(view, PRESS_ENTER_JS)
        delay(320)
        if (evalJson(view, CHECK_COMPOSER_EMPTY_JS)?.optBoolean("isEmpty") == true) {
            return true
        }
        // True here only if a native Send tap was made, even though no check ever saw the composer
        // empty.
        return sentViaTap
    }

    /**
     * Polls roughly every 350 ms for up to 10 minutes. It accepts the reply once the same
     * non-noise candidate has been seen for at least 10 s and a poll shows the page not
     * generating. Example: text first seen at 4.2 s and unchanged afterwards is returned at the
     * first poll after 14.2 s that reports isGenerating false. Time spent generating with
     * unchanged text still counts toward the 10 s.
     */
    private suspend fun awaitAssistantReply(
        view: WebView,
        baselineUserCount: Int,
        baselineAssistantCount: Int,
        baselineAssistantText: String,
        userMessageMarker: String,
        onStillThinking: (Int) -> Unit,
    ): String? {
        // The script is built once, with the baseline embedded: numbers are interpolated directly
        // and strings are pre-quoted as JS literals.
        val pollJs = buildPollReplyJs(
            baselineUserCount = baselineUserCount,
            baselineAssistantCount = baselineAssistantCount,
            baselineLastAssistantQuoted = JSONObject.quote(baselineAssistantText),
            userMessageMarkerQuoted = JSONObject.quote(userMessageMarker),
        )
        // stableText is the latest non-noise candidate, and stableSince is the elapsed time at
        // which that exact text first appeared.
        var stableText: String? = null
        var stableSince = 0L
        val startedAt = System.currentTimeMillis()
        val maxWaitMs = 600_000L
        var lastKeepAliveAt = 0L
        var lastGenerating = false

        while (System.currentTimeMillis() - startedAt < maxWaitMs) {
            // The delay comes first, so the first poll runs about 350 ms after sending.
            delay(350)
            val elapsed = System.currentTimeMillis() - startedAt
            onStillThinking((elapsed / 1000).toInt())
            // lastKeepAliveAt starts at 0, so the first nudge happens once 1.6 s have elapsed, and
            // later nudges follow at least 1.6 s apart.
            if (elapsed - lastKeepAliveAt >= 1600) {
                lastKeepAliveAt = elapsed
                // While no candidate has ever been captured and 2 to 12 s have elapsed, each nudge
                // also taps Send again. This covers a send that did not register, and gives
                // several retaps within that window.
                val stuckEarly = stableText.isNullOrEmpty() && elapsed in 2_000..12_000
                nudgeBackgroundStream(view, sendTap = stuckEarly)
            }
            // An unreadable poll skips the rest of the iteration, and lastGenerating keeps its
            // previous value.
            val state = evalJson(view, pollJs) ?: continue
            val generating = state.optBoolean("isGenerating", false)
            lastGenerating = generating
            // Candidates shorter than 2 characters or recognised as status placeholders become
            // empty. Because an empty candidate changes nothing, a passing status line does not
            // reset the stable timer.
            val candidate = state.optString("nodeCandidate", "").trim().let { raw ->
                if (raw.length >= 2 && !isNoiseStatus(raw, generating)) raw else ""
            }

            if (candidate.isNotEmpty()) {
                if (candidate != stableText) {
                    stableText = candidate
                    stableSince = elapsed
                } else if (!generating) {
                    // Teks tidak berubah 10 detik dan halaman tidak sedang generate ⇒ selesai.
                    if (elapsed - stableSince >= 10_000) {
                        return stableText
                    }
                }
            }
        }
        // At the deadline, the last candidate is returned only if the last readable poll showed no
        // generation, even if it had not yet been stable for 10 s. Otherwise the result is null.
        return if (!stableText.isNullOrEmpty() && !lastGenerating) stableText else null
    }

    /**
     * Exact placeholder phrases and anything starting with "connecting" always count as noise.
     * Short prefix matches under 48 characters count as noise only while generating, so a finished
     * short answer is kept. Example: "searching for sources" (21 characters) is noise during
     * generation but is kept once generation stops.
     */
    private fun isNoiseStatus(text: String, isGenerating: Boolean): Boolean {
        val lower = text.trim().lowercase()
        val noiseExact = setOf(
            "thinking...",
            "thinking",
            "loading...",
            "generating...",
            "mengetik...",
            "searching the web...",
            "working...",
            "running...",
            "checking...",
        )
        if (lower in noiseExact || lower.startsWith("connecting")) return true
        if (!isGenerating) return false
        if (lower.length < 48 && (
                lower.startsWith("checking") ||
                    lower.startsWith("running") ||
                    lower.startsWith("searching") ||
                    lower.startsWith("memeriksa") ||
                    lower.startsWith("sebentar")
                )
        ) {
            return true
        }
        return false
    }

    /**
     * Walks the lines from the end, skipping blank lines and lines that match a button label after
     * trimming and case-insensitive comparison, and keeps everything up to the first other line.
     * Labels in the middle are kept. Example: "Done.\nCopy\n\nShare" becomes "Done.". If every
     * line is junk, end stays 0 and the result is empty. The result is trimmed and capped at 7600
     * characters.
     */
    private fun cleanReplyText(raw: String): String {
        val junkLines = setOf("copy", "copied", "copied!", "regenerate", "retry", "good response", "bad response", "like", "dislike", "share", "edit")
        val lines = raw.lines()
        var end = 0
        for (index in lines.indices.reversed()) {
            val line = lines[index]
            val t = line.trim().lowercase()
            if (t in junkLines || line.isBlank()) continue
            end = index + 1
            break
        }
        return lines.take(end).joinToString("\n").trim().take(7600)
    }

    /**
     * Assembles an Indonesian instruction prompt. It contains a header with the member's label and
     * mention and the other members, excluded by account id so the same account never lists
     * itself. It then adds up to six scheduled tasks, the last eight messages each flattened to
     * one line of at most 360 characters, and an optional quoted message cut to 240. The latest
     * text is added verbatim, followed by fixed instructions.
     */
    private fun buildTurnPrompt(
        member: RoomMember,
        roomName: String,
        allMembers: List<RoomMember>,
        recentMessages: List<SpaceMessage>,
        latestUserText: String,
        replyTo: SpaceMessage? = null,
    ): String {
        val otherMembers = allMembers.filter { it.account.id != member.account.id }
            .joinToString(", ") { "${it.account.label} (@${it.mention})" }
            .ifEmpty { "tidak ada" }

        val historyLines = recentMessages
            .takeLast(8)
            .joinToString("\n") { "- ${it.sender}: ${it.text.replace('\n', ' ').trim().take(360)}" }

        val mySkills = member.account.scheduledTasks.take(6)
        // With no tasks the hint is an empty string, so append adds nothing.
        val skillHint = if (mySkills.isEmpty()) "" else
            "Daftar tugas terdeteksi di akunmu: ${mySkills.joinToString("; ")}\n"

        return buildString {
            append("[Muse Space #").append(roomName).append("] Kamu adalah ")
                .append(member.account.label).append(" (@").append(member.mention).append("). Anggota lain: ").append(otherMembers).append('.').append('\n')
            append(skillHint)
            if (historyLines.isNotEmpty()) {
                append("Riwayat obrolan grup:").append('\n').append(historyLines).append('\n')
            }
            if (replyTo != null) {
                append("Membalas pesan dari ").append(replyTo.sender).append(": \"")
                    .append(replyTo.text.replace('\n', ' ').trim().take(240)).append("\"").append('\n')
            }
            // This text must stay unmodified, because awaitAssistantReply searches the page's user
            // messages for it.
            append("Pesan untuk kamu: ").append(latestUserText).append('\n')
            append("Pesan terbaru adalah tugas spesifik dari pengguna yang men-tag kamu di Muse Multi. ")
            append("Kerjakan tugas itu sampai tuntas menggunakan kemampuan dan tools Muse yang tersedia pada akun ini.").append('\n')
            append("Lakukan tindakan yang diminta sebelum membalas. Jangan berhenti pada rencana, konfirmasi, atau ringkasan cara mengerjakannya.").append('\n')
            append("Gunakan hanya informasi dan sumber yang jelas diperlukan untuk tugas tersebut. ")
            append("Jika tugas secara spesifik meminta memakai sidechat, memori, workspace, atau file tertentu, ")
            append("gunakan hanya konteks yang relevan dari sumber itu untuk menyelesaikannya. ")
            append("Jangan membuka atau mengungkap materi pribadi lain yang tidak diminta.").append('\n')
            append("Sesudah selesai, jelaskan dengan cukup rinci apa yang dikerjakan dan hasil konkretnya, ")
            append("termasuk file atau item yang dibuat/diubah, tanpa menyalin data pribadi yang tidak diperlukan. ")
            append("Jika tindakan benar-benar terhalang oleh izin, kebijakan akun, atau kemampuan Muse, ")
            append("jelaskan kendalanya dan langkah berikutnya; jangan mengaku selesai bila belum.").append('\n')
            append("Balas di Group Room sebagai ").append(member.account.label).append(" dengan penjelasan hasil yang substantif.")
        }
    }

    /**
     * Runs the script on Main and suspends until the callback fires, then parses the result. If
     * the coroutine is cancelled before the callback, the result is dropped. evaluateJavascript
     * delivers the JSON serialisation of the script's final value, so a returned JSON.stringify
     * string arrives wrapped in quotes.
     */
    private suspend fun evalJson(view: WebView, js: String): JSONObject? {
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation ->
                view.evaluateJavascript(js) { raw ->
                    if (continuation.isCancelled) return@evaluateJavascript
                    continuation.resume(parseEvaluatedJson(raw))
                }
            }
        }
    }

    internal fun parseEvaluatedJson(raw: String?): JSONObject? {
        // A script that returns undefined or null arrives as the text "null".
        if (raw.isNullOrBlank() || raw == "null") return null
        // WebView sering bungkus JS string JSON dengan tanda kutip → unwrap dulu.
        return runCatching {
            // Wrapping the raw value as {"v": raw} lets org.json decode the string escapes. The
            // inner text is then parsed as an object, for example "\"{\\\"ok\\\":true}\"" becomes
            // {"ok":true}. Any parse failure yields null instead of throwing.
            val jsonString = if (raw.startsWith("\"") && raw.endsWith("\"")) {
                JSONObject("""{"v":$raw}""").getString("v")
            } else {
                raw
            }
            JSONObject(jsonString)
        }.getOrNull()
    }

    companion object {
        private const val TAG = "SpaceWebViewBridge"
        /**
         * Overrides document.hidden and visibilityState on the document instance so they report
         * visible, then fires focus and visibilitychange. It then clicks the first enabled,
         * large-enough button whose whole trimmed label matches a wake phrase, ignoring case.
         * ${'$'} produces the literal $ anchor, because a raw Kotlin string cannot escape a dollar
         * sign. The script always reports woke: true.
         */
        private const val WAKE_MUSE_JS = """(function() {
  try {
    try {
      Object.defineProperty(document, 'hidden', { configurable: true, get: function() { return false; } });
      Object.defineProperty(document, 'visibilityState', { configurable: true, get: function() { return 'visible'; } });
    } catch (e) {}
    window.dispatchEvent(new Event('focus'));
    document.dispatchEvent(new Event('visibilitychange'));
    // Click any sleeping VM / reconnect button if shown
    var btns = document.querySelectorAll('button');
    var wakeRe = /^(wake|resume|reconnect|start vm|start session|try again|retry connection)${'$'}/i;
    for (var i = 0; i < btns.length; i++) {
      var b = btns[i];
      if (b.disabled) continue;
      var t = String(b.innerText || b.getAttribute('aria-label') || '').trim();
      if (wakeRe.test(t)) {
        var r = b.getBoundingClientRect();
        if (r.width > 20 && r.height > 16) {
          b.click();
          return JSON.stringify({ woke: true, clicked: t });
        }
      }
    }
  } catch (e) {}
  return JSON.stringify({ woke: true });
})();"""

        /** Jaga halaman tetap aktif: fokus, gulir main ke bawah, minta satu frame animasi. */
 internal const val KEEPALIVE_FRAME_JS = """(function() {
  try {
    window.dispatchEvent(new Event('focus'));
    var main = document.querySelector('main');
    if (main && main.scrollHeight > main.clientHeight) {
      main.scrollTop = main.scrollHeight;
    }
    requestAnimationFrame(function() {});
  } catch (e) {}
})();"""

 /**
  * Collects writable, enabled textareas and contenteditable elements of at least 40×16 px, and
  * returns the one whose bottom edge is lowest on the page. Every caller treats null as no
  * composer. The function is redefined in each script it is interpolated into.
  */
 private const val FIND_COMPOSER_FN = """
            function findComposer() {
              var candidates = [];
              var textareas = document.querySelectorAll('textarea');
              for (var i = 0; i < textareas.length; i++) {
                var ta = textareas[i];
                if (ta.disabled || ta.readOnly) continue;
                var r = ta.getBoundingClientRect();
                if (r.width >= 40 && r.height >= 16) candidates.push(ta);
              }
              var editables = document.querySelectorAll('[contenteditable="true"]');
              for (var j = 0; j < editables.length; j++) {
                var ed = editables[j];
                var er = ed.getBoundingClientRect();
                if (er.width >= 40 && er.height >= 16) candidates.push(ed);
              }
              if (candidates.length === 0) return null;
              candidates.sort(function(a, b) {
                return b.getBoundingClientRect().bottom - a.getBoundingClientRect().bottom;
              });
              return candidates[0];
            }
        """

/**
 * Returns the composer's centre in CSS pixels together with the viewport size used for scaling by
 * dispatchNativeTap. When both innerWidth and clientWidth are 0, it falls back to 360, and
 * likewise 720 for the height.
 */
private const val COMPOSER_RECT_JS = """(function() {
  $FIND_COMPOSER_FN
  var el = findComposer();
  if (!el) return JSON.stringify({ found: false });
  var r = el.getBoundingClientRect();
  return JSON.stringify({
    found: true,
    cx: r.left + r.width * 0.5,
    cy: r.top + r.height * 0.5,
    vw: window.innerWidth || document.documentElement.clientWidth || 360,
    vh: window.innerHeight || document.documentElement.clientHeight || 720
  });
})();"""

/**
 * Searches the selectors in priority order, and within each selector prefers the last match in
 * document order. Buttons must be enabled and larger than 12 px. It then falls back to the
 * composer's form or grandparent, taking the last qualifying button whose labels do not match the
 * ignore pattern. CLICK_SEND_JS repeats this search, so the two must be changed together.
 */
private const val FIND_SEND_BUTTON_RECT_JS = """(function() {
  $FIND_COMPOSER_FN
  var el = findComposer();
  function isVisibleEnabled(btn) {
    if (!btn || btn.disabled || btn.getAttribute('aria-disabled') === 'true') return false;
    var r = btn.getBoundingClientRect();
    return r.width > 12 && r.height > 12;
  }
  function pack(btn) {
    var r = btn.getBoundingClientRect();
    return JSON.stringify({
      found: true,
      cx: r.left + r.width * 0.5,
      cy: r.top + r.height * 0.5,
      vw: window.innerWidth || document.documentElement.clientWidth || 360,
      vh: window.innerHeight || document.documentElement.clientHeight || 720
    });
  }
  var directSelectors = [
    'button[data-testid*="send" i]',
    'button[aria-label*="send" i]',
    'button[aria-label*="submit" i]',
    'button[aria-label*="kirim" i]',
    'button[type="submit"]'
  ];
  for (var i = 0; i < directSelectors.length; i++) {
    var found = document.querySelectorAll(directSelectors[i]);
    for (var j = found.length - 1; j >= 0; j--) {
      if (isVisibleEnabled(found[j])) return pack(found[j]);
    }
  }
  if (el) {
    var scope = el.closest('form') || (el.parentElement && el.parentElement.parentElement);
    if (scope) {
      var btns = scope.querySelectorAll('button');
      var ignoreRe = /attach|upload|file|image|photo|mic|voice|audio|plus|add|menu|close|stop|cancel|tool|model|search/i;
      for (var k = btns.length - 1; k >= 0; k--) {
        var b = btns[k];
        if (!isVisibleEnabled(b)) continue;
        var meta = (b.getAttribute('aria-label') || '') + ' ' + (b.getAttribute('data-testid') || '') + ' ' + (b.title || '') + ' ' + (b.innerText || '');
        if (ignoreRe.test(meta)) continue;
        return pack(b);
      }
    }
  }
  return JSON.stringify({ found: false });
})();"""

/**
 * looksLogin is only set when no composer exists, so it is never true together with hasComposer.
 * It checks the path and the first 1200 characters of the body text. onMuse is a substring test on
 * the hostname.
 */
private const val PROBE_COMPOSER_JS = """(function() {
  $FIND_COMPOSER_FN
  var host = (location.hostname || '').toLowerCase();
  var path = (location.pathname || '').toLowerCase();
  var onMuse = host.indexOf('muse.ai') !== -1;
  var composer = findComposer();
  var bodyTxt = ((document.body && document.body.innerText) || '').slice(0, 1200).toLowerCase();
  var looksLogin = !composer && (
    path.indexOf('login') !== -1 ||
    path.indexOf('signin') !== -1 ||
    path.indexOf('auth') !== -1 ||
    bodyTxt.indexOf('continue with meta') !== -1 ||
    bodyTxt.indexOf('sign in') !== -1 ||
    bodyTxt.indexOf('log in') !== -1
  );
  return JSON.stringify({
    onMuse: onMuse,
    hasComposer: !!composer,
    looksLogin: looksLogin,
    path: path
  });
})();"""


        /** Helper JS untuk membaca pesan asisten dan status generate dari halaman. */
        private const val QUERY_ASSISTANT_FN = """
            function queryAssistantNodes() {
              var primary = document.querySelectorAll(
                '[data-message-item][data-message-role="assistant"], ' +
                '[data-message-author-role="assistant"], ' +
                '[data-testid*="assistant-message" i], ' +
                '[aria-label*="Assistant message" i], ' +
                '[data-role="assistant"]'
              );
              if (primary && primary.length > 0) return Array.prototype.slice.call(primary);
              var fallback = document.querySelectorAll('main [class*="prose"], main article');
              return Array.prototype.slice.call(fallback || []);
            }
            function cleanText(el) {
              if (!el) return '';
              var text = String(el.innerText || el.textContent || '').trim();
              var links = [];
              var anchors = el.querySelectorAll('a[href]');
              for (var i = 0; i < anchors.length; i++) {
                var href = anchors[i].href || '';
                if (href.indexOf('http') === 0 && links.indexOf(href) < 0) links.push(href);
              }
              if (links.length > 0) text += '\n\n' + links.join('\n');
              return text;
            }
            function normalizeText(value) {
              return String(value || '').replace(/\s+/g, ' ').trim();
            }
            function isGeneratingNow() {
              var stopBtn = document.querySelector(
                'button[aria-label*="stop" i], button[data-testid*="stop" i], ' +
                '[data-streaming="true"], [aria-busy="true"], [data-status="running"], ' +
                '[data-state="running"], main [role="progressbar"], main [class*="animate-spin"]'
              );
              if (!stopBtn) return false;
              var r = stopBtn.getBoundingClientRect();
              return r.width > 0 && r.height > 0;
            }
        """

/**
 * User nodes are counted with the same selector list as buildPollReplyJs, and assistant nodes with
 * queryAssistantNodes. That helper falls back to prose or article elements inside main when no
 * role selector matches. These lists must stay in step, or the baseline counts will not line up
 * with the poll's slices.
 */
private const val CAPTURE_BASELINE_JS = """(function() {
  $QUERY_ASSISTANT_FN
  var users = document.querySelectorAll(
    '[data-message-item][data-message-role="user"], ' +
    '[data-message-author-role="user"], ' +
    '[data-testid*="user-message" i], ' +
    '[data-role="user"]'
  );
  var assistants = queryAssistantNodes();
  var lastAssistant = assistants.length > 0 ? cleanText(assistants[assistants.length - 1]) : '';
  return JSON.stringify({
    userCount: users.length,
    assistantCount: assistants.length,
    lastAssistantText: lastAssistant
  });
})();"""

/**
 * Uses the same button search as FIND_SEND_BUTTON_RECT_JS but clicks the button through
 * element.click(). It reports either the matching selector or scope_last_btn as the mode.
 */
private const val CLICK_SEND_JS = """(function() {
  $FIND_COMPOSER_FN
  var el = findComposer();
  function isVisibleEnabled(btn) {
    if (!btn || btn.disabled || btn.getAttribute('aria-disabled') === 'true') return false;
    var r = btn.getBoundingClientRect();
    return r.width > 12 && r.height > 12;
  }
  var directSelectors = [
    'button[data-testid*="send" i]',
    'button[aria-label*="send" i]',
    'button[aria-label*="submit" i]',
    'button[aria-label*="kirim" i]',
    'button[type="submit"]'
  ];
  for (var i = 0; i < directSelectors.length; i++) {
    var found = document.querySelectorAll(directSelectors[i]);
    for (var j = found.length - 1; j >= 0; j--) {
      if (isVisibleEnabled(found[j])) {
        found[j].click();
        return JSON.stringify({ clicked: true, mode: directSelectors[i] });
      }
    }
  }
  if (el) {
    var scope = el.closest('form') || (el.parentElement && el.parentElement.parentElement);
    if (scope) {
      var btns = scope.querySelectorAll('button');
      var ignoreRe = /attach|upload|file|image|photo|mic|voice|audio|plus|add|menu|close|stop|cancel|tool|model|search/i;
      for (var k = btns.length - 1; k >= 0; k--) {
        var b = btns[k];
        if (!isVisibleEnabled(b)) continue;
        var meta = (b.getAttribute('aria-label') || '') + ' ' + (b.getAttribute('data-testid') || '') + ' ' + (b.title || '') + ' ' + (b.innerText || '');
        if (ignoreRe.test(meta)) continue;
        b.click();
        return JSON.stringify({ clicked: true, mode: 'scope_last_btn' });
      }
    }
  }
  return JSON.stringify({ clicked: false });
})();"""

/**
 * Script-created keyboard events reach page listeners but trigger no default browser action, such
 * as submitting a form. The sent flag is false only when no composer exists, and submitPrompt
 * ignores the result.
 */
private const val PRESS_ENTER_JS = """(function() {
  $FIND_COMPOSER_FN
  var el = findComposer();
  if (!el) return JSON.stringify({ sent: false });
  el.focus();
  var opts = { key: 'Enter', code: 'Enter', keyCode: 13, which: 13, bubbles: true, cancelable: true };
  el.dispatchEvent(new KeyboardEvent('keydown', opts));
  el.dispatchEvent(new KeyboardEvent('keypress', opts));
  el.dispatchEvent(new KeyboardEvent('keyup', opts));
  return JSON.stringify({ sent: true });
})();"""

/**
 * A textarea or input is read through value, and any other element through innerText or
 * textContent. Whitespace-only content counts as empty.
 */
private const val CHECK_COMPOSER_EMPTY_JS = """(function() {
  $FIND_COMPOSER_FN
  var el = findComposer();
  if (!el) return JSON.stringify({ isEmpty: true });
  var txt = (el.tagName === 'TEXTAREA' || el.tagName === 'INPUT') ? (el.value || '') : (el.innerText || el.textContent || '');
  return JSON.stringify({ isEmpty: txt.trim().length === 0 });
})();"""

        /**
         * promptQuoted must already be a JS string literal. For a textarea or input, the
         * prototype's value setter is called directly, bypassing any setter defined on the element
         * itself, and then input and change are fired. For contenteditable, all content is
         * selected and replaced with execCommand insertText, falling back to textContent when that
         * returns false or throws. Existing text is replaced in both cases.
         */
        private fun buildInjectPromptJs(promptQuoted: String): String =
            """
            (function() {
              $FIND_COMPOSER_FN
              var el = findComposer();
              if (!el) return JSON.stringify({ injected: false, reason: 'no_composer' });
              var text = $promptQuoted;
              el.focus();
              if (el.tagName === 'TEXTAREA' || el.tagName === 'INPUT') {
                var proto = el.tagName === 'TEXTAREA' ? window.HTMLTextAreaElement.prototype : window.HTMLInputElement.prototype;
                var setter = Object.getOwnPropertyDescriptor(proto, 'value');
                if (setter && setter.set) {
                  setter.set.call(el, text);
                } else {
                  el.value = text;
                }
                el.dispatchEvent(new Event('input', { bubbles: true }));
                el.dispatchEvent(new Event('change', { bubbles: true }));
              } else {
                try {
                  var sel = window.getSelection();
                  var range = document.createRange();
                  range.selectNodeContents(el);
                  sel.removeAllRanges();
                  sel.addRange(range);
                  if (!document.execCommand('insertText', false, text)) {
                    el.textContent = text;
                  }
                } catch (e) {
                  el.textContent = text;
                }
                el.dispatchEvent(new InputEvent('input', { bubbles: true, inputType: 'insertText', data: text }));
              }
              return JSON.stringify({ injected: true, tag: el.tagName });
            })();
            """.trimIndent()

        /**
         * Finds the first user node beyond the baseline count whose whitespace-normalised text
         * contains the marker. Candidates are the assistant nodes after that node and before the
         * next user node, joined by blank lines. Example: with 3 baseline users, a fourth user
         * bubble matches, and only assistant nodes after it count. Without a match, the script
         * falls back to assistant nodes beyond the baseline count, then to the last node if its
         * text differs from the baseline. cleanText appends unique http links, so links also
         * affect the stability comparison.
         */
        private fun buildPollReplyJs(
            baselineUserCount: Int,
            baselineAssistantCount: Int,
            baselineLastAssistantQuoted: String,
            userMessageMarkerQuoted: String,
        ): String =
            """
            (function() {
              $QUERY_ASSISTANT_FN
              var users = Array.prototype.slice.call(document.querySelectorAll(
                '[data-message-item][data-message-role="user"], ' +
                '[data-message-author-role="user"], ' +
                '[data-testid*="user-message" i], ' +
                '[data-role="user"]'
              ));
              var marker = $userMessageMarkerQuoted;
              var sentUser = users.slice($baselineUserCount).find(function(node) {
                return marker && normalizeText(cleanText(node)).indexOf(normalizeText(marker)) !== -1;
              });
              var nextUser = sentUser ? users[users.indexOf(sentUser) + 1] : null;
              function followsSentUser(node) {
                if (!sentUser || node === sentUser) return false;
                var position = sentUser.compareDocumentPosition(node);
                if (!(position & Node.DOCUMENT_POSITION_FOLLOWING)) return false;
                return !nextUser || !!(node.compareDocumentPosition(nextUser) & Node.DOCUMENT_POSITION_FOLLOWING);
              }
              var nodes = queryAssistantNodes();
              var nodeCandidate = '';
              if (sentUser) {
                var replies = Array.prototype.filter.call(nodes, followsSentUser);
                nodeCandidate = replies.map(cleanText).filter(Boolean).join('\n\n');
              } else if (nodes.length > $baselineAssistantCount) {
                nodeCandidate = nodes.slice($baselineAssistantCount).map(cleanText).filter(Boolean).join('\n\n');
              } else if (nodes.length > 0) {
                var lastText = cleanText(nodes[nodes.length - 1]);
                if (lastText && lastText !== $baselineLastAssistantQuoted) {
                  nodeCandidate = lastText;
                }
              }
              return JSON.stringify({
                isGenerating: isGeneratingNow(),
                nodeCandidate: nodeCandidate
              });
            })();
            """.trimIndent()
    }
}
