/*
 * One test a job, each through the app as it starts: the start-up dialogs, the accounts tab and
 * workspace, the VPN gate, the monitor and settings tabs and the group room.
 */
package com.evvitec.container

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.webkit.WebView
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    @Test
    fun startDialogsLeadToHomeOnlyAfterAllJoinLinks() {
        val ui = UiDriver()
        assertTrue(ui.has("Pilih tema tampilan"))
        ui.tap("Gelap")
        assertTrue(ui.screen(), ui.has("Join komunitas Contoh"))
        ui.tap("Nanti saja")
        ui.tap("Channel Telegram")
        ui.tap("Lanjut") // disabled: two links still unopened
        assertTrue(ui.has("Siapkan akun Muse"))
        ui.tap("Grup diskusi")
        ui.tap("Grup WhatsApp")
        ui.tap("Lanjut")
        assertFalse(ui.has("Siapkan akun Muse"))
        val prefs = ui.activity.getSharedPreferences("muse_app_prefs", Context.MODE_PRIVATE)
        assertEquals("gelap", prefs.getString("theme_mode", null))
        assertTrue(prefs.getBoolean("join_confirmed", false))
        assertTrue(ui.has("Muse 1"))
    }

    @Test
    fun addOpenSwitchRenameAndDeleteAccounts() {
        val ui = UiDriver().apply { passStartDialogs() }
        ui.tap("Tambah Akun")
        ui.type("Label akun", "Kerja A")
        ui.tap("Buat & Lanjutkan Login")
        assertTrue(ui.has("Ganti akun"))
        assertEquals("Kerja A", ui.activity.accounts.first { it.id == ui.activity.activeAccountId }.label)
        ui.tap("Ganti akun")
        ui.tap("Muse 1")
        assertEquals("Muse 1", ui.activity.accounts.first { it.id == ui.activity.activeAccountId }.label)
        ui.back()
        assertTrue(ui.has("Tambah Akun"))
        ui.tap("Info") // the last card: Kerja A
        ui.type("Nama kartu", "Kerja B")
        ui.tap("Simpan nama")
        assertTrue(ui.has("Kerja B"))
        ui.tap("Hapus akun")
        assertFalse(ui.has("Kerja B"))
        assertEquals(listOf("Muse 1"), ui.activity.accounts.map { it.label })
    }

    @Test
    fun incomingMessageOfAWarmAccountPostsANotificationThatOpensIt() {
        val ui = UiDriver().apply { passStartDialogs() }
        shadowOf(ui.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ui.tap("Baru • Belum dibuka")
        ui.back()
        val page = ui.viewsOf<WebView>(ui.activity.window.decorView).single()
        // What the account's page script calls when a reply arrives.
        val bridge = shadowOf(page).getJavascriptInterface("MuseContainerBridge")
        bridge.javaClass.getMethod("onIncomingMessage", String::class.java).invoke(bridge, " Jawaban siap ")
        ui.settle()
        assertEquals(1, ui.activity.accounts.single().unreadCount)
        val posted = shadowOf(ui.activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        ui.controller.newIntent(shadowOf(posted.contentIntent).savedIntent)
        ui.settle()
        assertEquals(ui.activity.accounts.single().id, ui.activity.activeAccountId)
    }

    @Test
    fun wajibVpnKeepsAccountsClosedWithoutVpnOrProxy() {
        val ui = UiDriver().apply { passStartDialogs() }
        ui.tap("Pengaturan")
        ui.toggle("Wajib VPN")
        ui.tap("Akun")
        ui.tap("Baru • Belum dibuka")
        assertTrue(ui.has("VPN terdeteksi"))
        assertTrue(ui.has("VPN belum nyala bro"))
        assertEquals(null, ui.activity.activeAccountId)
    }

    @Test
    fun keepAliveSwitchStartsTheForegroundService() {
        val ui = UiDriver().apply { passStartDialogs() }
        ui.tap("Pengaturan")
        ui.toggle("Jaga Muse Tetap Aktif")
        val started = shadowOf(ui.activity.application).nextStartedService
        assertEquals(KeepAliveService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(KeepAliveService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        assertTrue(ui.activity.getSharedPreferences("muse_app_prefs", Context.MODE_PRIVATE).getBoolean("jaga_aktif", false))
    }

    @Test
    fun monitorAndSettingsTabsShowTheirCards() {
        val ui = UiDriver().apply { passStartDialogs() }
        ui.tap("Monitor")
        listOf("Performa & Koneksi", "Akun dibuka 7 hari", "Status, Sesi & Kuota", "Muse 1").forEach { assertTrue(it, ui.has(it)) }
        ui.tap("Pengaturan")
        listOf("Multix v1.3.3", "Cek IP Keluar", "Wajib VPN", "Jaga Muse Tetap Aktif", "Proxy Wilayah").forEach { assertTrue(it, ui.has(it)) }
        ui.type("Endpoint Proxy", "bukan proxy")
        ui.tap("Aktifkan")
        assertTrue(ui.has("Format endpoint tidak dikenali"))
        ui.tap("Tes IP") // falls back to the saved settings, which have no host
        ui.settle(1000)
        assertTrue(ui.has("Tes IP gagal: Host proxy belum diisi"))
    }

    @Test
    fun groupRoomPostsToTheSpaceServerAndReportsAWrongToken() {
        val port = ServerSocket(0).use { it.localPort }
        val db = File.createTempFile("space", ".db")
        val server = ProcessBuilder("python3", "stubs/space_server.py", "$port", db.path).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        try {
            repeat(50) { if (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(100) }
            val ui = UiDriver().apply { passStartDialogs() }
            ui.tap("Grup")
            ui.tap("Menu room")
            ui.tap("Pengaturan Space")
            ui.type("URL Worker", "http://127.0.0.1:$port")
            ui.type("Room", "tim")
            ui.type("Token", "kunci")
            ui.tap("Simpan & tes")
            ui.settle(2000)
            assertTrue(ui.screen(), ui.has("Terhubung ke Space"))
            ui.tap("Tutup")
            ui.type("Group save-cookie", "halo semua")
            ui.tap("Kirim")
            ui.settle(2000)
            assertTrue(ui.has("halo semua"))
            val stored = (URL("http://127.0.0.1:$port/api/messages?room=tim").openConnection()
                .apply { setRequestProperty("Authorization", "Bearer kunci") }).getInputStream().bufferedReader().readText()
            assertTrue(stored, stored.contains("halo semua"))

            ui.tap("Menu room")
            ui.tap("Pengaturan Space")
            ui.type("Token", "salah")
            ui.tap("Simpan & tes")
            ui.settle(2000)
            assertTrue(ui.screen(), ui.has("Token ruangan salah"))
        } finally {
            server.destroy()
            db.delete()
        }
    }
}
