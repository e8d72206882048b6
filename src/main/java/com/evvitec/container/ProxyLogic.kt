/*
 * Splits a host:port authority into a host and a port, with separate handling for bracketed IPv6
 * literals.
 */
package com.evvitec.container

/** Mengurai authority seperti "example.com:8080" atau "[::1]:8080". Menolak host kosong. */
fun parseAuthority(authority: String, defaultPort: Int): Pair<String, Int>? {
    val auth = authority.trim()
    if (auth.isEmpty()) return null
    if (auth.startsWith("[")) {
        val end = auth.indexOf(']')
        if (end < 0) return null
        val host = auth.substring(1, end)
        val portStr = auth.substring(end + 1)
        // Text after the bracket counts as a port only after a colon. A tail like "[::1]x" ignores
        // the "x" and gets the default port.
        val port = if (portStr.startsWith(":")) portStr.substring(1).toIntOrNull() ?: return null else defaultPort
        if (host.isEmpty() || port !in 1..65535) return null
        return host to port
    }
    val lastColon = auth.lastIndexOf(':')
    if (lastColon < 0) return auth to defaultPort // tanpa port dari klien
    val host = auth.substring(0, lastColon)
    // "example.com:8080" gives host "example.com" and port 8080, while a non-numeric tail like
    // "host:abc" returns null.
    val port = auth.substring(lastColon + 1).toIntOrNull() ?: return null
    if (host.isEmpty() || port !in 1..65535) return null
    return host to port
}
