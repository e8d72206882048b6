/*
 * Keeps proxy settings in shared preferences and routes WebView traffic through them by starting a
 * LocalProxyServer on loopback and pointing a WebView proxy override at its port. save stores new
 * settings, and apply then acts on them: it stops, reuses or restarts the local server and reports
 * the outcome through ready, statusText and the onDone callback. Callbacks from ProxyController
 * run on the main thread through a Handler-backed executor. gateError exposes statusText while the
 * proxy is enabled but not ready. testIpBlocking separately connects through the proxy directly,
 * guarding the process-wide Authenticator with a shared lock.
 */
package com.evvitec.container

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.net.Authenticator
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.URL
import java.util.concurrent.Executor
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Menyimpan pengaturan proxy dan memasangnya ke WebView lewat server proxy lokal.
 */
class ProxyManager(context: Context) {
    private val prefs = context.getSharedPreferences("proxy-settings", Context.MODE_PRIVATE)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set and cleared together with serverSettings, which holds a copy of the settings the running
     * server was started with, so apply can tell whether it can reuse the server.
     */
    private var server: LocalProxyServer? = null
    private var serverSettings: ProxySettings? = null

    /**
     * Loaded once at construction. Only save changes it afterwards, and save does not reconfigure
     * the proxy.
     */
    var settings = load()
        private set

    /**
     * Starts true only when the proxy is disabled. An enabled proxy stays not ready until apply
     * succeeds.
     */
    var ready: Boolean = !settings.enabled
        private set

    var statusText: String = if (settings.enabled) {
        "Proxy menyala, menyiapkan…"
    } else {
        "Proxy mati"
    }
        private set

    /**
     * Missing keys fall back to disabled, port 8080 and empty strings. ProxyType.of receives null
     * when no type was ever stored.
     */
    private fun load() = ProxySettings(
        enabled = prefs.getBoolean("enabled", false),
        type = ProxyType.of(prefs.getString("type", null)),
        host = prefs.getString("host", "") ?: "",
        port = prefs.getInt("port", 8080),
        username = prefs.getString("username", "") ?: "",
        password = prefs.getString("password", "") ?: ""
    )

    fun save(newSettings: ProxySettings) {
        // The host is trimmed before storing, so " proxy.local " is saved as "proxy.local".
        settings = newSettings.copy(host = newSettings.host.trim())
        prefs.edit()
            .putBoolean("enabled", settings.enabled)
            .putString("type", settings.type.name)
            .putString("host", settings.host)
            .putInt("port", settings.port)
            .putString("username", settings.username)
            .putString("password", settings.password)
            .apply()
    }

    /**
     * Returns null when the proxy is disabled or ready, and the current status message otherwise.
     */
    fun gateError(): String? = if (settings.enabled && !ready) statusText else null

    /**
     * Posts each command to the main looper, so ProxyController callbacks update ready and
     * statusText on the main thread.
     */
    private fun mainExecutor() = Executor { command -> mainHandler.post(command) }

    fun apply(onDone: (Boolean, String) -> Unit) {
        // Snapshot of the settings, so the summary and comparisons in this call use one consistent
        // set even if save runs before an async callback fires.
        val s = settings
        if (!s.enabled) {
            stopServer()
            // Without override support there is nothing to clear, so the disabled case succeeds
            // synchronously.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                ProxyController.getInstance().clearProxyOverride(mainExecutor()) {
                    ready = true
                    statusText = "Proxy mati — koneksi langsung"
                    onDone(true, statusText)
                }
            } else {
                ready = true
                statusText = "Proxy mati — koneksi langsung"
                onDone(true, statusText)
            }
            return
        }

        // Invalid settings are reported as a failure without touching the override.
        s.validationError()?.let {
            ready = false
            statusText = "Proxy belum bisa dipakai: $it"
            onDone(false, statusText)
            return
        }

        // Refuses to fall back to a direct connection. With ready false, gateError keeps returning
        // this message.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            ready = false
            statusText =
                "WebView di HP ini tidak mendukung pengaturan proxy. Demi keamanan akun tidak dibuka lewat IP asli — update Android System WebView dulu."
            onDone(false, statusText)
            return
        }

        // Marked not ready before starting, so gateError reports the preparing message while
        // setProxyOverride is pending.
        ready = false
        statusText = "Proxy menyala, menyiapkan…"
        try {
            // Data class equality compares every field, so changing only the password restarts the
            // server.
            if (server != null && serverSettings == s) {
                // Server lokal sudah berjalan dengan pengaturan yang sama.
                ready = true
                statusText = "Proxy aktif · ${s.summary()}"
                onDone(true, statusText)
            } else {
                stopServer()
                // start returns the loopback port that the proxy rule below points at.
                val started = LocalProxyServer(s.copy())
                val localPort = started.start()
                server = started
                // Assigned only after start returns. If start throws, both fields stay null from
                // stopServer.
                serverSettings = s.copy()
                val config = ProxyConfig.Builder()
                    .addProxyRule("http://127.0.0.1:$localPort")
                    .build()
                ProxyController.getInstance().setProxyOverride(config, mainExecutor()) {
                    ready = true
                    statusText = "Proxy aktif · ${s.summary()}"
                    onDone(true, statusText)
                }
            }
        } catch (e: Exception) {
            // Any exception from starting the server or setting the override ends here, leaving
            // ready false. The server is stopped, so a retry with the same settings sets the
            // override again instead of taking the reuse branch.
            stopServer()
            ready = false
            statusText =
                "Proxy gagal disiapkan: ${e.message ?: e.javaClass.simpleName}. Akun tidak dibuka lewat IP asli."
            onDone(false, statusText)
        }
    }

    /**
     * Errors from stop are swallowed so the fields below are always cleared.
     */
    private fun stopServer() {
        try {
            server?.stop()
        } catch (_: Exception) {
            // Kegagalan saat mematikan server diabaikan.
        }
        server = null
        serverSettings = null
    }

    fun shutdown() = stopServer()

    data class IpTestResult(
        val ip: String? = null,
        val country: String? = null,
        val city: String? = null,
        val error: String? = null
    ) {
        // An error takes precedence. For example, ip "a", country "Indonesia (ID)" and city ""
        // give "IP keluar: a · Indonesia (ID)", because an empty city is dropped.
        fun describe(): String = if (error != null) {
            "Tes IP gagal: $error"
        } else if (country != null) {
            "IP keluar: $ip · $country${city?.takeIf { it.isNotEmpty() }?.let { " · $it" } ?: ""}"
        } else {
            "IP keluar: $ip (negara tidak terbaca)"
        }
    }

    /**
     * Mengecek IP keluar lewat proxy dengan memanggil layanan tes IP satu per satu
     * sampai ada yang menjawab.
     */
    fun testIpBlocking(s: ProxySettings): IpTestResult {
        // Invalid settings return an error result without any network call.
        s.validationError()?.let { return IpTestResult(error = it) }
        // SOCKS5 maps to a SOCKS proxy, and every other type to HTTP.
        val type = if (s.type == ProxyType.SOCKS5) Proxy.Type.SOCKS else Proxy.Type.HTTP
        val proxy = Proxy(type, InetSocketAddress(s.host.trim(), s.port))
        // The lock is held for the whole test, so concurrent tests cannot replace each other's
        // default Authenticator mid-request.
        synchronized(AUTH_LOCK) {
            // With an empty username no Authenticator is installed, and the finally block also
            // leaves the default alone.
            if (s.username.isNotEmpty()) {
                Authenticator.setDefault(object : Authenticator() {
                    override fun getPasswordAuthentication(): PasswordAuthentication =
                        PasswordAuthentication(s.username, s.password.toCharArray())
                })
            }
            // Only the most recent failure is kept. Earlier services' errors are overwritten.
            var lastError = "tidak ada jawaban"
            return try {
                // Services are tried in order, and the first usable answer returns immediately.
                for (host in listOf("ipapi.co/json/", "api.ipify.org?format=json")) {
                    val url = URL("https://$host")
                    try {
                        val conn = url.openConnection(proxy) as HttpsURLConnection
                        conn.connectTimeout = 15_000
                        conn.readTimeout = 15_000
                        conn.setRequestProperty("User-Agent", "MuseSwitcherProxyTest/1.0")
                        conn.setRequestProperty("Accept", "application/json")
                        // Reading responseCode performs the request.
                        val code = conn.responseCode
                        val body = if (code in 200..299) {
                            conn.inputStream
                        } else {
                            conn.errorStream
                        }?.bufferedReader()?.use { it.readText() } ?: ""
                        conn.disconnect()
                        if (code !in 200..299) {
                            lastError = "HTTP $code dari layanan tes IP"
                            continue
                        }
                        val json = JSONObject(body)
                        // A response without "ip" counts as a failure. Its "reason" field, if
                        // present, becomes the error.
                        val ip = json.optString("ip").takeIf { it.isNotEmpty() }
                        if (ip == null) {
                            lastError = json.optString("reason").ifEmpty { "jawaban tes IP kosong" }
                            continue
                        }
                        val countryName = json.optString("country_name")
                        val countryCode = json.optString("country_code")
                        // Both fields give "Name (CODE)", either one alone is used as is, and
                        // neither gives null, which describe reports as an unreadable country.
                        val country = when {
                            countryName.isNotEmpty() && countryCode.isNotEmpty() ->
                                "$countryName ($countryCode)"
                            countryName.isNotEmpty() -> countryName
                            countryCode.isNotEmpty() -> countryCode
                            else -> null
                        }
                        return IpTestResult(
                            ip = ip,
                            country = country,
                            city = json.optString("city").ifEmpty { null }
                        )
                    } catch (e: Exception) {
                        // A connection or parse failure on one service moves on to the next.
                        lastError = e.message ?: e.javaClass.simpleName
                        continue
                    }
                }
                // Reached only when every service failed, carrying the last error seen.
                IpTestResult(error = lastError)
            } finally {
                // Authenticator default bersifat JVM-global: dibersihkan setelah tes supaya
                // kredensial proxy tidak dipakai untuk request lain di proses ini.
                if (s.username.isNotEmpty()) {
                    Authenticator.setDefault(null)
                }
            }
        }
    }

    companion object {
        // Satu monitor untuk semua instance karena Authenticator default dipakai bersama.
        private val AUTH_LOCK = Any()
    }
}
