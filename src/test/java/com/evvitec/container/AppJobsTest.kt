/*
 * One test a job, each through the app as it starts: the start-up dialogs, the accounts tab, the
 * workspace and avatar picker, the VPN gate and regional proxy, the monitor and settings tabs, and
 * the group room with its agent turns.
 */
package com.evvitec.container

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import com.evvitec.container.ui.MuseAccount
import com.evvitec.container.ui.shareBrainFromComposerSilentAsync
import com.evvitec.container.stubs.StandInProxyController
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URL
import java.security.KeyStore
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    @Test
    fun startDialogsLeadToHomeOnlyAfterAllJoinLinks() {
        // Built without passStartDialogs, so the first-run theme dialog is the first thing on
        // screen.
        val ui = UiDriver()
        assertTrue(ui.has("Pilih tema tampilan"))
        // Picking the dark theme is what later stores "gelap" under theme_mode.
        ui.tap("Gelap")
        assertTrue(ui.screen(), ui.has("Join komunitas Contoh"))
        ui.tap("Nanti saja")
        ui.tap("Channel Telegram")
        ui.tap("Lanjut") // disabled: two links still unopened
        // The setup dialog is still shown because Lanjut did nothing with links left unopened.
        assertTrue(ui.has("Siapkan akun Muse"))
        ui.tap("Grup diskusi")
        ui.tap("Grup WhatsApp")
        // Once the remaining two links are opened, Lanjut closes the dialog.
        ui.tap("Lanjut")
        assertFalse(ui.has("Siapkan akun Muse"))
        // The test reads the app's own preference file to check that both choices were saved.
        val prefs = ui.activity.getSharedPreferences("muse_app_prefs", Context.MODE_PRIVATE)
        assertEquals("gelap", prefs.getString("theme_mode", null))
        assertTrue(prefs.getBoolean("join_confirmed", false))
        // Home lists the default account, "Muse 1".
        assertTrue(ui.has("Muse 1"))
    }

    @Test
    fun addOpenSwitchRenameAndDeleteAccounts() {
        // passStartDialogs brings the app to the home screen.
        val ui = UiDriver().apply { passStartDialogs() }
        ui.tap("Tambah Akun")
        ui.type("Label akun", "Kerja A")
        // Creating the account also opens it, which is why the "Ganti akun" control is on screen
        // afterwards.
        ui.tap("Buat & Lanjutkan Login")
        assertTrue(ui.has("Ganti akun"))
        // The newly created account becomes the active one, so its label can be checked through
        // activeAccountId.
        val kerja = ui.activity.accounts.first { it.id == ui.activity.activeAccountId }
        assertEquals("Kerja A", kerja.label)
        // The page it was last on is where it opens again; a foreign page that names muse.ai is not.
        val page = ui.viewsOf<WebView>(ui.activity.window.decorView).single()
        // Two finished loads are reported: a muse.ai chat page, then a foreign host whose query
        // merely contains muse.ai.
        shadowOf(page).webViewClient.onPageFinished(page, "https://muse.ai/chat/7")
        shadowOf(page).webViewClient.onPageFinished(page, "https://contoh.example/masuk?next=muse.ai")
        // The saved start page must still be the chat page, so the foreign load must not overwrite
        // it.
        assertEquals("https://muse.ai/chat/7", MuseWebViewManager.resolveInitialUrl(ui.activity, kerja))
        ui.tap("Ganti akun")
        ui.tap("Muse 1")
        assertEquals("Muse 1", ui.activity.accounts.first { it.id == ui.activity.activeAccountId }.label)
        // Going back from the open page returns to the account list.
        ui.back()
        assertTrue(ui.has("Tambah Akun"))
        ui.tap("Info") // the last card: Kerja A
        ui.type("Nama kartu", "Kerja B")
        // Saving the new name shows it on the card at once.
        ui.tap("Simpan nama")
        assertTrue(ui.has("Kerja B"))
        ui.tap("Hapus akun")
        assertFalse(ui.has("Kerja B"))
        // After deletion only the default account remains.
        assertEquals(listOf("Muse 1"), ui.activity.accounts.map { it.label })
    }

    @Test
    fun incomingMessageOfAWarmAccountPostsANotificationThatOpensIt() {
        val ui = UiDriver().apply { passStartDialogs() }
        // The grant lets the app post notifications, since POST_NOTIFICATIONS is a runtime
        // permission on newer Android versions.
        shadowOf(ui.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Opening the new account and going back leaves its page alive, so the bridge can still be
        // reached through it.
        ui.tap("Baru • Belum dibuka")
        ui.back()
        val page = ui.viewsOf<WebView>(ui.activity.window.decorView).single()
        // What the account's page script calls when a reply arrives.
        val bridge = shadowOf(page).getJavascriptInterface("MuseContainerBridge")
        // The bridge is called by reflection, with padding spaces around the text, just as a page
        // script would call it.
        bridge.javaClass.getMethod("onIncomingMessage", String::class.java).invoke(bridge, " Jawaban siap ")
        ui.settle()
        // One incoming message on the only account raises its unread count to 1.
        assertEquals(1, ui.activity.accounts.single().unreadCount)
        val posted = shadowOf(ui.activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Delivering the notification's saved content intent as a new intent simulates tapping the
        // notification.
        ui.controller.newIntent(shadowOf(posted.contentIntent).savedIntent)
        ui.settle()
        // Tapping the notification opens the account that received the message.
        assertEquals(ui.activity.accounts.single().id, ui.activity.activeAccountId)
    }

    @Test
    fun aCrashedPageIsRebuiltInTheWorkspaceAndHiddenPagesTakeNoTouches() {
        val ui = UiDriver().apply { passStartDialogs() }
        ui.tap("Baru • Belum dibuka")
        val crashed = ui.viewsOf<WebView>(ui.activity.window.decorView).single()
        // A render-process crash is reported with no detail object.
        shadowOf(crashed).webViewClient.onRenderProcessGone(crashed, null)
        ui.settle()
        // Still exactly one page exists, but it is a new instance and it is not in the hidden
        // host, so it was rebuilt in the workspace.
        val rebuilt = ui.viewsOf<WebView>(ui.activity.window.decorView).single()
        assertNotSame(crashed, rebuilt)
        assertNotSame(ui.activity.backgroundWebViewHost, rebuilt.parent)

        ui.back() // the page moves to the hidden host, which passes no touch on to it
        val host = ui.activity.backgroundWebViewHost
        // After back, the rebuilt page has moved into the hidden host.
        assertSame(host, rebuilt.parent)
        var touched = false
        // The listener records any touch that reaches the page and consumes it.
        rebuilt.setOnTouchListener { _, _ -> touched = true; true }
        // The page fills the host as on a device; Robolectric's WebView is never given a size.
        rebuilt.right = host.width
        rebuilt.bottom = host.height
        // A touch at the host's centre falls inside the page's bounds, which were set just above.
        host.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, host.width / 2f, host.height / 2f, 0))
        // No touch reached the page, so the hidden host must have withheld it.
        assertFalse(touched)
    }

    @Test
    fun aPickedAvatarIsSavedOrItsFailureShown() {
        val ui = UiDriver().apply { passStartDialogs() }
        // Tapping "M1" brings up the screen where "Pilih foto" is offered.
        ui.tap("M1")
        // The helper taps the picker, takes the activity-for-result request it started, answers it
        // with RESULT_OK and the file's URI, then settles.
        fun pick(file: File) {
            ui.tap("Pilih foto")
            val request = shadowOf(ui.activity).nextStartedActivityForResult.intent
            shadowOf(ui.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            ui.settle()
        }
        // A file that does not exist must end in the failure toast.
        pick(File("tidak-ada.png"))
        assertEquals("Gagal memuat gambar", ShadowToast.getTextOfLatestToast())
        // An 8×8 PNG written to a temporary file must load successfully.
        pick(File.createTempFile("avatar", ".png").apply { deleteOnExit(); ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", this) })
        assertEquals("Avatar diperbarui", ShadowToast.getTextOfLatestToast())
        // The account's avatarPath must then point to a real file.
        assertTrue(File(ui.activity.accounts.single().avatarPath!!).isFile)
    }

    @Test
    fun wajibVpnKeepsAccountsClosedWithoutVpnOrProxy() {
        val ui = UiDriver().apply { passStartDialogs() }
        ui.tap("Pengaturan")
        // Turns on the VPN requirement before any account is opened.
        ui.toggle("Wajib VPN")
        ui.tap("Akun")
        ui.tap("Baru • Belum dibuka")
        // Without a VPN or a proxy, opening an account shows both notices.
        assertTrue(ui.has("VPN terdeteksi"))
        assertTrue(ui.has("VPN belum nyala bro"))
        // No account became active.
        assertEquals(null, ui.activity.activeAccountId)
        val connectivity = shadowOf(ui.activity.getSystemService(ConnectivityManager::class.java))
        // Exactly one network callback is registered to watch for the VPN.
        assertEquals(1, connectivity.networkCallbacks.size)
        ui.controller.pause().stop().destroy() // the VPN watch ends with the activity
        ui.settle() // runs what the teardown posted to the main thread before the next test
        // After teardown, no network callback is left registered.
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun keepAliveSwitchStartsTheForegroundService() {
        val ui = UiDriver().apply { passStartDialogs() }
        ui.tap("Pengaturan")
        ui.toggle("Jaga Muse Tetap Aktif")
        // The switch must have started a service, and this is its intent.
        val started = shadowOf(ui.activity.application).nextStartedService
        assertEquals(KeepAliveService::class.java.name, started.component!!.className)
        // Builds the service from that same intent and runs one start command, to check that the
        // service goes to the foreground.
        val service = Robolectric.buildService(KeepAliveService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        // The switch is saved under jaga_aktif.
        assertTrue(ui.activity.getSharedPreferences("muse_app_prefs", Context.MODE_PRIVATE).getBoolean("jaga_aktif", false))
    }

    @Test
    fun monitorAndSettingsTabsShowTheirCards() {
        val ui = UiDriver().apply { passStartDialogs() }
        ui.tap("Monitor")
        // Each text is passed as the assertion message, so a failure names the text that is
        // missing.
        listOf("Performa & Koneksi", "Akun dibuka 7 hari", "Status, Sesi & Kuota", "Muse 1").forEach { assertTrue(it, ui.has(it)) }
        ui.tap("Pengaturan")
        listOf("Multix v1.3.3", "Cek IP Keluar", "Wajib VPN", "Jaga Muse Tetap Aktif", "Proxy Wilayah").forEach { assertTrue(it, ui.has(it)) }
        // Text that is not a proxy endpoint is rejected when "Aktifkan" is tapped.
        ui.type("Endpoint Proxy", "bukan proxy")
        ui.tap("Aktifkan")
        assertTrue(ui.has("Format endpoint tidak dikenali"))
        ui.tap("Tes IP") // falls back to the saved settings, which have no host
        // Settles with a larger argument so the IP test has run before its error text is checked.
        ui.settle(1000)
        assertTrue(ui.has("Tes IP gagal: Host proxy belum diisi"))
    }

    /** Starts a stand-in of stubs/ with [args] and waits until [port] takes connections. */
    private fun standIn(script: String, port: Int, vararg args: String): Process =
        ProcessBuilder("python3", "stubs/$script", *args).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            .also { for (attempt in 1..100) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) break; Thread.sleep(100) } }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * First the proxy fails for lack of a host, then it works with the right credentials, then it
     * fails with wrong ones, and finally it is switched off.
     */
    @Test
    fun regionalProxyCarriesTrafficThroughTheUpstreamAndKeepsAccountsClosedUntilReady() {
        val ui = UiDriver().apply { passStartDialogs() }
        ui.tap("Pengaturan")
        ui.tap("Aktifkan") // no endpoint saved yet
        ui.tap("Akun")
        ui.tap("Baru • Belum dibuka")
        // With the proxy switched on but not usable, opening an account shows the reason in a
        // dialog.
        assertTrue(ui.screen(), ui.has("Proxy belum bisa dipakai: Host proxy belum diisi"))
        // The account was not opened.
        assertEquals(null, ui.activity.activeAccountId)
        ui.tap("OK")

        // One port serves the sites and the other the upstream proxy. standIn waits only on the
        // upstream port.
        val (sites, upstream) = freePort() to freePort()
        val server = standIn("outside_servers.py", upstream, "$sites", "$upstream")
        try {
            // The client trusts the stand-ins' certificate, which the stand-in made at its start.
            val trust = TrustManagerFactory.getInstance("PKIX").apply {
                init(KeyStore.getInstance("PKCS12").apply { File("stubs/tls/truststore.p12").inputStream().use { load(it, "changeit".toCharArray()) } })
            }
            // The TLS context uses just these trust managers, and the key managers are left null.
            val tls = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
            fun ipThroughTheRule(): String {
                // single() throws unless exactly one proxy rule is set, so every call also checks
                // that one rule is active.
                val rule = URI(StandInProxyController.rules.single())
                // The request goes to the sites port through the rule's host and port as an HTTP
                // proxy.
                val conn = URL("https://ipwho.is:$sites/").openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress(rule.host, rule.port))) as HttpsURLConnection
                conn.sslSocketFactory = tls.socketFactory
                return conn.inputStream.bufferedReader().readText()
            }
            ui.tap("Pengaturan")
            // The endpoint is given as host, port, user and password, separated by colons.
            ui.type("Endpoint Proxy", "127.0.0.1:$upstream:multix:rahasia")
            ui.tap("Aktifkan")
            assertTrue(ui.screen(), ui.has("Proxy aktif · "))
            assertTrue(ipThroughTheRule().contains("\"ip\": \"127.0.0.1\""))
            ui.tap("Akun")
            ui.tap("Baru • Belum dibuka")
            // With the proxy ready, opening an account now works.
            assertTrue(ui.activity.activeAccountId != null)
            ui.back()

            ui.tap("Pengaturan")
            // Same host and port, but a different password.
            ui.type("Endpoint Proxy", "127.0.0.1:$upstream:multix:salah")
            ui.tap("Aktifkan")
            // With the wrong credentials, the request through the rule fails.
            assertTrue(runCatching { ipThroughTheRule() }.isFailure)
            ui.tap("Matikan")
            assertTrue(ui.has("Proxy mati — koneksi langsung"))
            // Switching off removes the proxy rule.
            assertTrue(StandInProxyController.rules.isEmpty())
        } finally {
            server.destroy()
        }
    }

    /** A ready muse.ai chat page as the bridge's scripts read it; it answers its n-th prompt with "Jawaban n". */
    private class ChatPage(context: Context) : WebView(context) {
        /**
         * Counts the prompts this page has received; each answer's text uses the count at the time
         * it is read.
         */
        var prompts = 0

        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            // Only scripts containing "injected: true" count as prompts. Every script gets the
            // same ready, idle state back.
            if ("injected: true" in script) prompts++
            val state = mapOf("hasComposer" to true, "onMuse" to true, "injected" to true, "isEmpty" to true, "isGenerating" to false, "nodeCandidate" to "Jawaban $prompts")
            // The JSON text is quoted as a string literal, because evaluateJavascript hands back a
            // JSON-encoded value.
            resultCallback?.onReceiveValue(JSONObject.quote(JSONObject(state).toString()))
        }
    }

    @Test
    fun agentTurnsPostEachAnswerAndShareBrainReachesOnlyTheReceiver() {
        val port = freePort()
        val db = File.createTempFile("space", ".db")
        val server = standIn("space_server.py", port, "$port", db.path)
        // Only the activity is needed, so the start-up dialogs are not passed.
        val ui = UiDriver()
        val pages = mapOf("a" to ChatPage(ui.activity), "b" to ChatPage(ui.activity))
        // The room is built directly. The bridge maps an account's id to its page, and any id
        // other than "a" or "b" gets null.
        val room = GroupRoom(ui.activity.lifecycleScope, CloudflareSpaceClient(ui.activity), SpaceWebViewBridge { pages[it.id] })
        // Waits in real time, as the turns do, running the main looper without moving its clock.
        fun until(what: String, done: () -> Boolean) {
            // Tries up to 1200 times, 50 ms apart, about a minute in all, then fails naming what
            // it waited for.
            repeat(1200) { if (done()) return; Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
            error("timed out waiting for $what")
        }
        try {
            // Both accounts are synced and both are marked warm.
            room.syncAccounts(listOf(MuseAccount("a", "Muse 1"), MuseAccount("b", "Muse Dua")), setOf("a", "b"))
            room.updateConfig(SpaceConfig("http://127.0.0.1:$port", "tim", "kunci", "Anda"))
            until("connected") { room.isConnected }
            room.draft = "@muse-1 satu"
            room.send()
            // Waits until the first send is done before sending the next.
            until("first posted") { !room.isSending }
            room.draft = "@muse-1 dua" // sent while the first turn still runs
            room.send()
            // Waits for two agent answers and for no account to be dispatching.
            until("both answers") { room.messages.count { it.role == "agent" } == 2 && room.activeDispatchAccountIds.isEmpty() }
            // Page a answered both prompts, in order, because its counter went up with each one.
            assertEquals(listOf("Jawaban 1", "Jawaban 2"), room.messages.filter { it.role == "agent" }.map { it.text })

            room.members.forEach(room::insertMention) // both picked with the @ chips
            room.shareBrainFromComposerSilentAsync()
            // Waits for the receiver's page to get its first prompt.
            until("shared") { pages.getValue("b").prompts == 1 }
            // The shared note is addressed to muse-dua and carries muse-1's latest answer.
            assertTrue(room.messages.last().text.startsWith("@muse-dua Catatan dari muse lain:\n- muse-1: Jawaban 2"))
            // Page a received no further prompt, so its count is still 2.
            assertEquals(2, pages.getValue("a").prompts)
        } finally {
            room.cancelDispatch()
            ui.settle() // runs what the cancel posted to the main thread before the next test
            server.destroy()
            db.delete()
        }
    }

    @Test
    fun groupRoomPostsToTheSpaceServerAndReportsAWrongToken() {
        val port = freePort()
        val db = File.createTempFile("space", ".db")
        val server = standIn("space_server.py", port, "$port", db.path)
        try {
            val ui = UiDriver().apply { passStartDialogs() }
            ui.tap("Grup")
            assertTrue(ui.activity.warmAccountIds.isEmpty()) // no member has a saved cookie to warm
            ui.tap("Menu room")
            ui.tap("Pengaturan Space")
            ui.type("URL Worker", "http://127.0.0.1:$port")
            ui.type("Room", "tim")
            ui.type("Token", "kunci")
            ui.tap("Simpan & tes")
            ui.settle(2000)
            assertTrue(ui.screen(), ui.has("Terhubung ke Space"))
            ui.tap("Tutup")
            ui.tap("Pilihan lagi") // no max_choice broadcast yet: a banner says so
            assertTrue(ui.has("belum memiliki header max_choice"))
            // The draft ends with the partial mention "@mu", which brings up the suggestion chips.
            ui.type("Group save-cookie", "halo semua @mu")
            ui.tap("@muse-1") // the suggestion chip completes the mention and clears the banner
            assertFalse(ui.has("belum memiliki header max_choice"))
            ui.tap("Kirim")
            ui.settle(2000)
            // The sent message appears in the room.
            assertTrue(ui.has("halo semua @muse-1"))
            val stored = (URL("http://127.0.0.1:$port/api/messages?room=tim").openConnection()
                .apply { setRequestProperty("Authorization", "Bearer kunci") }).getInputStream().bufferedReader().readText()
            assertTrue(stored, stored.contains("halo semua @muse-1"))

            ui.tap("Menu room")
            ui.tap("Pengaturan Space")
            // Saves a wrong token, and only the token changes.
            ui.type("Token", "salah")
            ui.tap("Simpan & tes")
            ui.settle(2000)
            // The connection test reports the wrong token.
            assertTrue(ui.screen(), ui.has("Token ruangan salah"))
        } finally {
            server.destroy()
            db.delete()
        }
    }
}
