/*
 * The rules the jobs rest on: the proxy endpoint and its test result, the local proxy's relay, the
 * space settings, the account filter and the group room composer.
 */
package com.evvitec.container

import com.evvitec.container.ui.AccountFilter
import com.evvitec.container.ui.AccountStatus
import com.evvitec.container.ui.MuseAccount
import com.evvitec.container.ui.filterAccounts
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Robolectric runner is needed because the composer test at the end builds the real activity
 * through UiDriver.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun proxyEndpointIsReadCheckedAndReported() {
        val socks = ProxySettings.parseEndpoint(" socks5://10.0.0.2:1080:ana:rahasia ")!!
        assertEquals(ProxySettings(type = ProxyType.SOCKS5, host = "10.0.0.2", port = 1080, username = "ana", password = "rahasia"), socks)
        // The Basic header is built from the parsed user name and password.
        assertEquals("Basic YW5hOnJhaGFzaWE=", socks.basicAuthHeader())
        // Without a scheme the type falls back to HTTP, and with no credentials there is no auth
        // header.
        assertEquals(ProxyType.HTTP, ProxySettings.parseEndpoint("proxy.lan:8080")!!.type)
        assertNull(ProxySettings.parseEndpoint("proxy.lan:8080")!!.basicAuthHeader())
        // These are rejected: empty input, a host without a port, a user without a password, and a
        // non-numeric port. The input string is passed as the assertion message, so a failure
        // names the case.
        listOf("", "proxy.lan", "proxy.lan:8080:ana", "proxy.lan:port").forEach { assertNull(it, ProxySettings.parseEndpoint(it)) }
        // A port above 65535 and a blank host each give their own message.
        assertEquals("Port proxy tidak valid", ProxySettings(host = "h", port = 70000).validationError())
        assertEquals("Host proxy belum diisi", ProxySettings(host = " ").validationError())

        // describe has three shapes: the country after a middle dot when known, a note when only
        // the IP came back, and the error taking over whenever it is set.
        assertEquals("IP keluar: 1.2.3.4 · Indonesia (ID)", ProxyManager.IpTestResult(ip = "1.2.3.4", country = "Indonesia (ID)", city = "").describe())
        assertEquals("IP keluar: 1.2.3.4 (negara tidak terbaca)", ProxyManager.IpTestResult(ip = "1.2.3.4").describe())
        assertEquals("Tes IP gagal: timeout", ProxyManager.IpTestResult(ip = "1.2.3.4", error = "timeout").describe())
    }

    @Test
    fun localProxyRelaysTheWholeAnswerAndOneRequestPerConnection() {
        // An upstream proxy: a tunnel answers once the client has sent all it sends; a plain
        // request is answered on a kept-alive connection unless it asks to close.
        val upstream = ServerSocket(0)
        // These are daemon threads, so they never hold the JVM open. The accept loop ends when
        // upstream.close() in the finally block makes accept throw.
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { upstream.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    socket.use {
                        val input = it.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                        val output = it.getOutputStream()
                        while (true) {
                            // Header lines are read up to the blank line. An empty head means the
                            // client has stopped sending, which reaches the break below.
                            val head = generateSequence { input.readLine()?.ifEmpty { null } }.joinToString("\n")
                            if (head.startsWith("CONNECT")) {
                                output.write("HTTP/1.1 200 OK\r\n\r\n".toByteArray())
                                // readText returns only after the client's half-close has been
                                // passed on. So the 100,000-byte reply checks that the local proxy
                                // keeps relaying the other direction after one side closes.
                                input.readText()
                                output.write("x".repeat(100_000).toByteArray())
                            } else if (head.isNotEmpty()) {
                                output.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".toByteArray())
                                // A kept-alive request loops to read the next one on the same
                                // socket.
                                if ("Connection: close" !in head) continue
                            }
                            break
                        }
                    }
                }
            }
        }
        // Credentials are set so the local proxy has a login to add to what it sends upstream.
        val server = LocalProxyServer(ProxySettings(true, ProxyType.HTTP, "127.0.0.1", upstream.localPort, "ana", "rahasia"))
        // start returns the local port the proxy listens on.
        val port = server.start()
        try {
            Socket("127.0.0.1", port).use {
                it.getOutputStream().write("CONNECT contoh.example:443 HTTP/1.1\r\n\r\nhalo".toByteArray())
                it.shutdownOutput() // the answer still arrives whole after the client's half-close
                // readBytes reads until the proxy closes, so this passes only if every byte
                // arrived before the close.
                assertTrue(it.getInputStream().readBytes().toString(Charsets.ISO_8859_1).endsWith("\r\n\r\n" + "x".repeat(100_000)))
            }
            Socket("127.0.0.1", port).use {
                // If the proxy kept the connection open, the read would throw after five seconds
                // instead of hanging.
                it.soTimeout = 5000
                it.getOutputStream().write("GET http://contoh.example/ HTTP/1.1\r\nHost: contoh.example\r\nConnection: keep-alive\r\n\r\n".toByteArray())
                // The connection ends after its one answer, so no later request goes on without the login.
                assertTrue(it.getInputStream().readBytes().toString(Charsets.ISO_8859_1).endsWith("\r\n\r\nok"))
            }
        } finally {
            server.stop()
            upstream.close()
        }
    }

    @Test
    fun spaceSettingsNormaliseRoomAndUrl() {
        // The base URL loses its spaces and trailing slashes. The room name is lowercased, with
        // runs of other characters turned into single hyphens that are dropped at the ends.
        val config = SpaceConfig(" https://space.example/// ", "  Tim Kerja!! ", "t", "Anda")
        assertEquals("https://space.example", config.normalizedBaseUrl)
        assertEquals("tim-kerja", config.normalizedRoom)
        assertTrue(config.isConfigured)
        // A room name with no usable characters becomes "main".
        assertEquals("main", config.copy(roomName = "!!!").normalizedRoom)
        assertFalse(config.copy(baseUrl = "ftp://space.example").isConfigured)
    }

    @Test
    fun accountFilterKeepsTheChosenStatus() {
        // The second account has no status given, and the NEW filter is the one that matches it.
        val accounts = listOf(MuseAccount("a", "A", AccountStatus.ACTIVE), MuseAccount("b", "B"))
        assertEquals(accounts, filterAccounts(accounts, AccountFilter.ALL))
        assertEquals(listOf("a"), filterAccounts(accounts, AccountFilter.ACTIVE).map { it.id })
        assertEquals(listOf("b"), filterAccounts(accounts, AccountFilter.NEW).map { it.id })
    }

    @Test
    fun groupComposerMentionsAndSendChecks() {
        // The room comes from the started activity, so first() relies on it having at least one
        // member.
        val room = UiDriver().activity.groupRoom
        val member = room.members.first()
        room.draft = "   "
        assertEquals("Tulis pesan terlebih dahulu.", room.send())

        room.draft = "tolong @mu"
        // The query is the text after the last @ being typed.
        assertEquals("mu", room.activeMentionQuery())
        // Inserting replaces "@mu" with the member's mention plus a space.
        room.insertMention(member)
        assertEquals("tolong @${member.mention} ", room.draft)
        assertEquals(listOf(member), room.resolvedSelectedMembers())
        // Removing the member also takes their mention out of the draft.
        room.removeSelectedMember(member)
        assertEquals("tolong ", room.draft)
        assertTrue(room.resolvedSelectedMembers().isEmpty())

        // An invalid URL shows up in the status, and sending is refused.
        room.updateConfig(room.config.copy(baseUrl = "bukan-url"))
        assertEquals("URL Cloudflare Worker belum diisi", room.connectionStatus)
        room.draft = "halo"
        assertEquals("Atur URL Cloudflare Space terlebih dahulu.", room.send())
    }
}
