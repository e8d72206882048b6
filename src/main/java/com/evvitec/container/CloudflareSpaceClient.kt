/*
 * Keeps a per-device configuration for a shared Muse Space discussion room in SharedPreferences
 * and talks to the room's HTTP API with blocking HttpURLConnection calls run on Dispatchers.IO.
 * loadConfig fills in missing values and persists them through saveConfig, and every network
 * method takes the resulting SpaceConfig. Each request goes through openConnection for headers and
 * timeouts and through readBody for the response text, and failures come back as Result.failure
 * instead of being thrown. parseMessage turns server JSON into SpaceMessage for both fetching and
 * posting, and buildAgentInstructionPrompt writes the same endpoints out as curl commands for an
 * agent.
 */
package com.evvitec.container

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client untuk room diskusi Muse Space di Cloudflare Worker.
 */
class CloudflareSpaceClient(context: Context) {

    /**
     * The application context is used so the preferences outlive any Activity passed in; all four
     * config keys live in this one private file.
     */
    private val prefs = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )
    /**
     * One SecureRandom instance is shared by every room-id and token generation call.
     */
    private val secureRandom = SecureRandom()

    /**
     * Reads the stored values and repairs them in place. Example: with nothing stored, baseUrl
     * becomes DEFAULT_SPACE_URL, and because that is the official worker with no token, a new room
     * id and token are generated, dirty is set, and the result is written back, so the next call
     * returns the same values.
     */
    fun loadConfig(): SpaceConfig {
        var baseUrl = prefs.getString(KEY_BASE_URL, "").orEmpty().trim()
        var room = prefs.getString(KEY_ROOM_NAME, "").orEmpty().trim()
        var token = prefs.getString(KEY_TOKEN, "").orEmpty().trim()
        val displayName = prefs.getString(KEY_DISPLAY_NAME, "Anda")
            .orEmpty()
            .trim()
            .ifEmpty { "Anda" }
        var dirty = false
        // An empty URL or the placeholder host is treated as unset and replaced with the default
        // worker.
        if (baseUrl.isEmpty() || baseUrl.contains("nama.workers.dev")) {
            baseUrl = DEFAULT_SPACE_URL
            dirty = true
        }
        val usesOfficialWorker = baseUrl.equals(DEFAULT_SPACE_URL, ignoreCase = true)
        // On the official worker a tokenless room named "main" is replaced with a private random
        // room id.
        if (room.isEmpty() || (usesOfficialWorker && room == "main" && token.isEmpty())) {
            room = generatePrivateRoomId()
            dirty = true
        }
        if (usesOfficialWorker && token.isEmpty()) {
            token = generatePrivateToken()
            dirty = true
        }
        val config = SpaceConfig(
            baseUrl = baseUrl,
            roomName = room,
            token = token,
            displayName = displayName,
        )
        // Only writes to preferences when something was filled in, so a complete stored config is
        // returned without an extra write.
        return if (dirty) saveConfig(config) else config
    }

    /**
     * Normalizes before storing and returns the normalized copy, so callers should use the
     * returned value rather than their input.
     */
    fun saveConfig(config: SpaceConfig): SpaceConfig {
        val clean = config.copy(
            baseUrl = config.normalizedBaseUrl.ifEmpty { DEFAULT_SPACE_URL },
            roomName = config.normalizedRoom,
            token = config.token.trim(),
            displayName = config.displayName.trim().ifEmpty { "Anda" },
        )
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following loadConfig sees the new values.
        prefs.edit()
            .putString(KEY_BASE_URL, clean.baseUrl)
            .putString(KEY_ROOM_NAME, clean.roomName)
            .putString(KEY_TOKEN, clean.token)
            .putString(KEY_DISPLAY_NAME, clean.displayName)
            .apply()
        return clean
    }

    /**
     * Discards the current room and token and always points at the default worker, keeping only
     * the display name, which falls back to "Anda" when blank.
     */
    fun createFreshPrivateConfig(currentDisplayName: String): SpaceConfig =
        saveConfig(
            SpaceConfig(
                baseUrl = DEFAULT_SPACE_URL,
                roomName = generatePrivateRoomId(),
                token = generatePrivateToken(),
                displayName = currentDisplayName.ifBlank { "Anda" },
            ),
        )

    /**
     * Gives "ms-" plus 10 random characters, 13 characters in total.
     */
    private fun generatePrivateRoomId(): String =
        "ms-${randomAlnum(10)}"

    private fun generatePrivateToken(): String =
        randomAlnum(20)

    /**
     * The alphabet has 31 characters (23 letters without i, l and o, plus the digits 2 to 9), so
     * nextInt(31) picks an index from 0 to 30 for each position.
     */
    private fun randomAlnum(length: Int): String {
        val alphabet = "abcdefghjkmnpqrstuvwxyz23456789"
        return buildString(length) {
            repeat(length) {
                append(alphabet[secureRandom.nextInt(alphabet.length)])
            }
        }
    }

    /**
     * Every failure inside runCatching, whether from require, error, check, a bad URL, a timeout
     * or an I/O error, ends up as Result.failure with that exception's message.
     */
    suspend fun testHealth(config: SpaceConfig): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            require(config.isConfigured) { "Masukkan URL Cloudflare Worker (https://...)" }
            // The room is URL-encoded because it goes into the query string.
            val room = URLEncoder.encode(config.normalizedRoom, "UTF-8")
            val endpoint = "${config.normalizedBaseUrl}/api/health?room=$room"
            val conn = openConnection(endpoint, method = "GET", token = config.token)
            try {
                // Reading responseCode is what sends the request and waits for the status.
                val status = conn.responseCode
                val body = readBody(conn, status)
                if (status !in 200..299) {
                    // A non-JSON error body makes the inner runCatching give null, so the generic
                    // HTTP status message is used instead.
                    val err = runCatching { JSONObject(body).optString("error") }.getOrNull()
                    error(err?.takeIf { it.isNotBlank() } ?: "Server merespons HTTP $status")
                }
                val json = JSONObject(body)
                // A 2xx reply still fails unless its JSON has ok set to true, and the server's
                // error text becomes the message when present.
                check(json.optBoolean("ok", false)) {
                    json.optString("error", "Health check gagal")
                }
                "Terhubung ke Space (room #${config.normalizedRoom})"
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * afterId lets callers poll only newer messages; the default 0 asks from the start, and at
     * most 100 are requested per call.
     */
    suspend fun fetchMessages(
        config: SpaceConfig,
        afterId: Long = 0L,
    ): Result<List<SpaceMessage>> = withContext(Dispatchers.IO) {
        runCatching {
            require(config.isConfigured) { "URL Space belum diatur" }
            val room = URLEncoder.encode(config.normalizedRoom, "UTF-8")
            val endpoint = "${config.normalizedBaseUrl}/api/messages" +
                "?room=$room&after=$afterId&limit=100"
            val conn = openConnection(endpoint, method = "GET", token = config.token)
            try {
                val status = conn.responseCode
                val body = readBody(conn, status)
                if (status !in 200..299) {
                    val err = runCatching { JSONObject(body).optString("error") }.getOrNull()
                    error(err?.takeIf { it.isNotBlank() } ?: "Gagal memuat pesan (HTTP $status)")
                }
                // A missing "messages" array gives an empty list rather than a failure, and
                // entries that are not JSON objects are skipped.
                val arr = JSONObject(body).optJSONArray("messages") ?: JSONArray()
                buildList(arr.length()) {
                    for (index in 0 until arr.length()) {
                        arr.optJSONObject(index)?.let { item ->
                            add(parseMessage(item))
                        }
                    }
                }
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * The room travels in the JSON body here, not in the query string as in the other calls.
     */
    suspend fun postMessage(
        config: SpaceConfig,
        sender: String,
        text: String,
        mentions: List<String>,
        role: String = "user",
    ): Result<SpaceMessage> = withContext(Dispatchers.IO) {
        runCatching {
            require(config.isConfigured) { "URL Space belum diatur" }
            val endpoint = "${config.normalizedBaseUrl}/api/messages"
            // doOutput must be set before the output stream is opened so the connection can carry
            // a request body.
            val conn = openConnection(endpoint, method = "POST", token = config.token).apply {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            try {
                val payload = JSONObject().apply {
                    put("room", config.normalizedRoom)
                    put("sender", sender.ifBlank { "Anda" })
                    // Any role other than exactly "agent" is sent as "user".
                    put("role", if (role == "agent") "agent" else "user")
                    put("text", text)
                    put("mentions", JSONArray(mentions))
                }
                // The body is fully written and the stream closed before responseCode is read, so
                // the request is complete when the status is read.
                conn.outputStream.use { out ->
                    out.write(payload.toString().toByteArray(Charsets.UTF_8))
                }
                val status = conn.responseCode
                val body = readBody(conn, status)
                if (status !in 200..299) {
                    val err = runCatching { JSONObject(body).optString("error") }.getOrNull()
                    error(err?.takeIf { it.isNotBlank() } ?: "Gagal mengirim pesan (HTTP $status)")
                }
                val json = JSONObject(body)
                // getJSONObject throws when the reply has no "message" object, which turns a 2xx
                // reply into a failure.
                parseMessage(json.getJSONObject("message"))
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * Deletes one message by id in the given room; a success body is never read.
     */
    suspend fun deleteMessage(
        config: SpaceConfig,
        messageId: Long,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            require(config.isConfigured) { "URL Space belum diatur" }
            val room = URLEncoder.encode(config.normalizedRoom, "UTF-8")
            val endpoint = "${config.normalizedBaseUrl}/api/messages?room=$room&id=$messageId"
            val conn = openConnection(endpoint, method = "DELETE", token = config.token)
            try {
                val status = conn.responseCode
                // The body is read only on a non-2xx status, to pull out the server's error text.
                if (status !in 200..299) {
                    val body = readBody(conn, status)
                    val err = runCatching { JSONObject(body).optString("error") }.getOrNull()
                    error(err?.takeIf { it.isNotBlank() } ?: "Gagal menghapus pesan (HTTP $status)")
                }
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * Same request as deleteMessage without an id parameter, so it targets the whole room.
     */
    suspend fun clearRoom(config: SpaceConfig): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            require(config.isConfigured) { "URL Space belum diatur" }
            val room = URLEncoder.encode(config.normalizedRoom, "UTF-8")
            val endpoint = "${config.normalizedBaseUrl}/api/messages?room=$room"
            val conn = openConnection(endpoint, method = "DELETE", token = config.token)
            try {
                val status = conn.responseCode
                if (status !in 200..299) {
                    val body = readBody(conn, status)
                    val err = runCatching { JSONObject(body).optString("error") }.getOrNull()
                    error(err?.takeIf { it.isNotBlank() } ?: "Gagal membersihkan room (HTTP $status)")
                }
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * Builds plain instruction text that gives an agent ready-made curl commands for reading and
     * posting in the room under its own label and mention handle.
     */
    fun buildAgentInstructionPrompt(
        config: SpaceConfig,
        member: RoomMember,
    ): String {
        val base = config.normalizedBaseUrl.ifBlank { DEFAULT_SPACE_URL }
        val room = config.normalizedRoom
        // When a token is set it is written into both curl commands in plain text, so the prompt
        // carries the room credential.
        val tokenLine = if (config.token.isNotBlank()) {
            " -H \"Authorization: Bearer ${config.token}\""
        } else {
            ""
        }
        return buildString {
            appendLine("Kamu terhubung ke grup diskusi bersama bernama Muse Space.")
            appendLine("- Namamu di grup: ${member.account.label}")
            appendLine("- Handle mention kamu: @${member.mention}")
            appendLine("- Room: $room")
            appendLine()
            appendLine("1. Cara membaca pesan terbaru di grup:")
            // after=0 in the read command mirrors the default start position used by
            // fetchMessages.
            appendLine("curl -s$tokenLine \"$base/api/messages?room=$room&after=0\"")
            appendLine()
            appendLine("2. Cara mengirim balasan ke grup:")
            appendLine(
                "curl -s -X POST$tokenLine -H \"Content-Type: application/json\" \\",
            )
            appendLine(
                "  -d '{\"room\":\"$room\",\"sender\":\"${member.account.label}\",\"role\":\"agent\",\"text\":\"<isi balasanmu>\"}' \\",
            )
            appendLine("  \"$base/api/messages\"")
            appendLine()
            appendLine(
                "Cek pesan terbaru di grup tersebut. Jika ada pesan untuk @${member.mention} atau semua anggota, segera balas dengan ringkas dan jelas.",
            )
        }
    }

    /**
     * Creating the URL throws on a malformed endpoint; callers wrap this in runCatching, so that
     * also becomes a failure.
     */
    private fun openConnection(
        endpoint: String,
        method: String,
        token: String,
    ): HttpURLConnection {
        val url = URL(endpoint)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Connect waits up to 9 seconds and reading up to 12 seconds before a
        // SocketTimeoutException.
        conn.connectTimeout = 9_000
        conn.readTimeout = 12_000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "MuseMulti-Android")
        // Kunci klien hanya dikirim bila hasil decode tidak kosong.
        if (DEFAULT_CLIENT_KEY.isNotBlank()) {
            conn.setRequestProperty("X-Muse-Client", DEFAULT_CLIENT_KEY)
        }
        // The bearer header is sent only for a non-blank token.
        if (token.isNotBlank()) {
            conn.setRequestProperty("Authorization", "Bearer $token")
        }
        return conn
    }

    private fun readBody(conn: HttpURLConnection, statusCode: Int): String {
        // HttpURLConnection serves 2xx bodies on inputStream and error bodies on errorStream, so
        // the stream is chosen from the status.
        val stream = if (statusCode in 200..299) {
            conn.inputStream
        } else {
            conn.errorStream
        }
        // errorStream can be null when there is no body; the safe call and orEmpty turn that into
        // an empty string.
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    }

    /**
     * Missing fields get defaults rather than errors: id and createdAt 0, sender "Muse", role
     * "agent", text empty.
     */
    private fun parseMessage(obj: JSONObject): SpaceMessage {
        val arr = obj.optJSONArray("mentions")
        val mentions = buildList {
            if (arr != null) {
                for (index in 0 until arr.length()) {
                    // Mentions are trimmed, and entries left empty are dropped.
                    val mention = arr.optString(index, "").trim()
                    if (mention.isNotEmpty()) {
                        add(mention)
                    }
                }
            }
        }
        return SpaceMessage(
            id = obj.optLong("id", 0L),
            sender = obj.optString("sender", "Muse"),
            role = obj.optString("role", "agent"),
            text = obj.optString("text", ""),
            mentions = mentions,
            createdAt = obj.optLong("createdAt", 0L),
        )
    }

    companion object {
        private const val PREFS_NAME = "muse_cloudflare_space"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_ROOM_NAME = "room_name"
        private const val KEY_TOKEN = "token"
        private const val KEY_DISPLAY_NAME = "display_name"

        const val DEFAULT_SPACE_URL: String = "https://muse-space.example"

        /**
         * Kunci klien untuk header `X-Muse-Client`.
         *
         * Disimpan dalam bentuk ter-obfuscate (XOR + hex), bukan plaintext.
         * Bukan enkripsi kuat.
         */
        private val DEFAULT_CLIENT_KEY: String by lazy {
            decodeObfuscated(ENCODED_CLIENT_KEY, OBFUSCATION_MASK_HEX)
        }

        private const val ENCODED_CLIENT_KEY: String =
            ""
        private const val OBFUSCATION_MASK_HEX: String =
            "17716ca4c0e15185725bf0f830004a307a1523ff2f47ba5d8ddceaf5ba2034ca"

        /**
         * Reverses the stored form: both hex strings become bytes, and each cipher byte is XORed
         * with the mask byte at i % mask.size and with a position-based salt, so a mask shorter
         * than the cipher repeats.
         */
        private fun decodeObfuscated(cipherHex: String, maskHex: String): String {
            // Blank or odd-length hex cannot be split into byte pairs, so decoding stops with an
            // empty result.
            if (cipherHex.isBlank() || maskHex.isBlank() ||
                cipherHex.length % 2 != 0 || maskHex.length % 2 != 0
            ) {
                return ""
            }
            return runCatching {
                val mask = hexToBytes(maskHex)
                val cipher = hexToBytes(cipherHex)
                val plain = ByteArray(cipher.size)
                for (i in cipher.indices) {
                    // Salt depends only on position: i=0 gives 17, i=1 gives 48, i=9 gives 296 and
                    // 255, which is 40.
                    val salt = ((i * 31 + 17) and 0xFF)
                    plain[i] = ((cipher[i].toInt() and 0xFF) xor
                        (mask[i % mask.size].toInt() and 0xFF) xor salt)
                        .toByte()
                }
                // Any exception during decoding makes getOrDefault return an empty string rather
                // than throwing.
                String(plain, Charsets.UTF_8).trim()
            }.getOrDefault("")
        }

        /**
         * Each byte comes from two hex digits, high nibble first; for example "7f" gives 7 shl 4
         * or 15, which is 127.
         */
        private fun hexToBytes(hex: String): ByteArray {
            val out = ByteArray(hex.length / 2)
            for (i in out.indices) {
                val hi = Character.digit(hex[i * 2], 16)
                val lo = Character.digit(hex[i * 2 + 1], 16)
                out[i] = ((hi shl 4) or lo).toByte()
            }
            return out
        }
    }
}
