/*
 * The regional proxy's saved settings: its type, endpoint and optional credentials.
 */
package com.evvitec.container

import android.util.Base64

enum class ProxyType {
    HTTP,
    SOCKS5;

    companion object {
        /** Unknown or missing names fall back to HTTP. */
        fun of(name: String?): ProxyType = entries.firstOrNull { it.name.equals(name?.trim(), ignoreCase = true) } ?: HTTP
    }
}

data class ProxySettings(
    val enabled: Boolean = false,
    val type: ProxyType = ProxyType.HTTP,
    val host: String = "",
    val port: Int = 8080,
    val username: String = "",
    val password: String = "",
) {
    /** Null when the endpoint can be used, else the reason in the app's language. */
    fun validationError(): String? = when {
        host.isBlank() -> "Host proxy belum diisi"
        port !in 1..65535 -> "Port proxy tidak valid"
        else -> null
    }

    fun summary(): String = "${type.name} ${host.trim()}:$port" + if (username.isNotEmpty()) " (login)" else ""

    /** The Proxy-Authorization value for an HTTP upstream, or null without a username. */
    fun basicAuthHeader(): String? {
        if (username.isEmpty()) return null
        val raw = "$username:$password".toByteArray(Charsets.UTF_8)
        return "Basic " + Base64.encodeToString(raw, Base64.NO_WRAP)
    }

    companion object {
        /**
         * Reads "host:port:username:password" or "host:port", optionally led by "socks5://" or
         * "http://". Returns null for blank or unreadable text.
         */
        fun parseEndpoint(text: String): ProxySettings? {
            var rest = text.trim()
            if (rest.isEmpty()) return null
            var type = ProxyType.HTTP
            val scheme = rest.substringBefore("://", "")
            if (scheme.isNotEmpty()) {
                type = if (scheme.startsWith("socks", ignoreCase = true)) ProxyType.SOCKS5 else ProxyType.HTTP
                rest = rest.substringAfter("://")
            }
            val parts = rest.split(':', limit = 4)
            if (parts.size != 2 && parts.size != 4) return null
            val (host, port) = parseAuthority(parts[0] + ":" + parts[1], 0) ?: return null
            return ProxySettings(
                type = type,
                host = host,
                port = port,
                username = parts.getOrElse(2) { "" },
                password = parts.getOrElse(3) { "" },
            )
        }
    }
}
