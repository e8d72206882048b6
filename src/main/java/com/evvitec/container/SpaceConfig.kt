/*
 * Where the group room lives: the space server's base URL, the room, its token and the name the
 * user posts under.
 */
package com.evvitec.container

data class SpaceConfig(
    val baseUrl: String,
    val roomName: String,
    val token: String,
    val displayName: String,
) {
    /** Trimmed, without trailing slashes; "https://x.dev/" gives "https://x.dev". */
    val normalizedBaseUrl: String get() = baseUrl.trim().trimEnd('/')

    /** Lowercase letters, digits, '-' and '_' only; an empty result becomes "main". */
    val normalizedRoom: String get() = roomName.trim().lowercase().replace(Regex("[^a-z0-9_-]+"), "-").trim('-').ifEmpty { "main" }

    /** Only an http or https base URL can be used. */
    val isConfigured: Boolean get() = normalizedBaseUrl.startsWith("https://") || normalizedBaseUrl.startsWith("http://")
}
