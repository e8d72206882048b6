/*
 * Keeps the profile account list and a per-day open counter in one private SharedPreferences file,
 * each stored as a JSON string, and keeps resized avatar images under the app's files directory.
 * loadAccounts parses the saved JSON into MuseAccount objects, and on first use it creates and
 * saves a single default profile. saveAccounts rewrites the whole list, so callers load the list,
 * change it, then save it back. recordDailyOpen adds one to today's count and drops entries older
 * than 14 days, while loadRecentDailyActivity turns the same map into one point per day ending
 * today.
 */
package com.evvitec.container

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.evvitec.container.ui.AccentPreset
import com.evvitec.container.ui.AccountStatus
import com.evvitec.container.ui.AvatarIconPreset
import com.evvitec.container.ui.DailyActivityPoint
import com.evvitec.container.ui.MuseAccount
import com.evvitec.container.ui.MuseUsageQuota
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AccountRepository(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The account list and the daily-open map share this one preferences file under separate keys;
     * the application context keeps the repository from holding an Activity.
     */
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadAccounts(): List<MuseAccount> {
        // Seeding happens only when the key is absent; a saved empty list "[]" still has the key,
        // so removing every profile does not bring the default back.
        if (!prefs.contains(KEY_ACCOUNTS)) {
            val default = listOf(
                MuseAccount(
                    id = "muse_profile_1",
                    label = "Muse 1",
                    status = AccountStatus.NEW,
                    accentId = AccentPreset.TEAL.id,
                    lastOpenedText = "Belum dibuka"
                )
            )
            saveAccounts(default)
            return default
        }
        val raw = prefs.getString(KEY_ACCOUNTS, null) ?: return emptyList()
        // Any parse failure, such as malformed JSON or an entry missing "id" or "label" (getString
        // throws), discards the whole list and returns an empty one rather than skipping the bad
        // entry.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val statusName = obj.optString("status", AccountStatus.NEW.name)
                    // A status name that matches no enum entry falls back to NEW instead of
                    // failing the load.
                    val status = AccountStatus.entries.firstOrNull { it.name == statusName } ?: AccountStatus.NEW
                    // A blank avatarPath, or one whose file no longer exists on disk, becomes null
                    // here.
                    add(
                        MuseAccount(
                            id = obj.getString("id"),
                            label = obj.getString("label"),
                            status = status,
                            accentId = obj.optString("accentId", AccentPreset.ORANGE.id),
                            avatarPath = obj.optString("avatarPath", "").takeIf { it.isNotBlank() && File(it).exists() },
                            avatarIconId = obj.optString("avatarIconId", AvatarIconPreset.INITIALS.id),
                            lastOpenedText = obj.optString("lastOpenedText", "Belum dibuka"),
                            targetUrl = obj.optString("targetUrl", MuseAccount.MUSE_BASE_URL),
                            openCount = obj.optInt("openCount", 0),
                            totalSessionSeconds = obj.optLong("totalSessionSeconds", 0L),
                            lastOpenedEpochMs = obj.optLong("lastOpenedEpochMs", 0L),
                            detectedName = obj.optString("detectedName", "").takeIf { it.isNotBlank() },
                            vmState = obj.optString("vmState", "").takeIf { it.isNotBlank() },
                            vmName = obj.optString("vmName", "").takeIf { it.isNotBlank() },
                            sessionExpired = obj.optBoolean("sessionExpired", false),
                            unreadCount = obj.optInt("unreadCount", 0),
                            pendingApprovalsCount = obj.optInt("pendingApprovalsCount", 0),
                            scheduledTasks = obj.optJSONArray("scheduledTasks")?.let { tArr ->
                                buildList {
                                    for (j in 0 until tArr.length()) {
                                        // Entries are trimmed and blank ones dropped; a missing
                                        // "scheduledTasks" array gives an empty list, matching
                                        // saveAccounts, which omits the key for an empty list.
                                        val t = tArr.optString(j, "").trim()
                                        if (t.isNotEmpty()) add(t)
                                    }
                                }
                            } ?: emptyList(),
                            usageQuota = obj.optJSONObject("usageQuota")?.let { q ->
                                MuseUsageQuota(
                                    planName = q.optString("planName", ""),
                                    weeklyUsedPercent = if (q.has("weeklyUsedPercent") && !q.isNull("weeklyUsedPercent")) {
                                        // The has/isNull check keeps an absent or JSON-null
                                        // percentage as null rather than optInt's 0; saveAccounts
                                        // omits the key when the value is null, so null survives a
                                        // round trip.
                                        q.optInt("weeklyUsedPercent")
                                    } else null,
                                    weeklyResetText = q.optString("weeklyResetText", ""),
                                    additionalUsedPercent = if (q.has("additionalUsedPercent") && !q.isNull("additionalUsedPercent")) {
                                        q.optInt("additionalUsedPercent")
                                    } else null,
                                    additionalLeftText = q.optString("additionalLeftText", ""),
                                    additionalPermanent = q.optBoolean("additionalPermanent", false),
                                    syncedAtEpochMs = q.optLong("syncedAtEpochMs", 0L),
                                    syncedAtText = q.optString("syncedAtText", "")
                                )
                            }
                        )
                    )
                }
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Replaces the entire stored list. Null or blank optional strings are left out, and
     * loadAccounts reads them back as null.
     */
    fun saveAccounts(accounts: List<MuseAccount>) {
        val arr = JSONArray()
        accounts.forEach { acc ->
            arr.put(
                JSONObject().apply {
                    put("id", acc.id)
                    put("label", acc.label)
                    put("status", acc.status.name)
                    put("accentId", acc.accentId)
                    if (!acc.avatarPath.isNullOrBlank()) put("avatarPath", acc.avatarPath)
                    put("avatarIconId", acc.avatarIconId)
                    put("lastOpenedText", acc.lastOpenedText)
                    put("targetUrl", acc.targetUrl)
                    put("openCount", acc.openCount)
                    put("totalSessionSeconds", acc.totalSessionSeconds)
                    put("lastOpenedEpochMs", acc.lastOpenedEpochMs)
                    if (!acc.detectedName.isNullOrBlank()) put("detectedName", acc.detectedName)
                    if (!acc.vmState.isNullOrBlank()) put("vmState", acc.vmState)
                    if (!acc.vmName.isNullOrBlank()) put("vmName", acc.vmName)
                    put("sessionExpired", acc.sessionExpired)
                    put("unreadCount", acc.unreadCount)
                    put("pendingApprovalsCount", acc.pendingApprovalsCount)
                    if (acc.scheduledTasks.isNotEmpty()) {
                        put("scheduledTasks", JSONArray(acc.scheduledTasks))
                    }
                    acc.usageQuota?.let { q: MuseUsageQuota ->
                        put("usageQuota", JSONObject().apply {
                            put("planName", q.planName)
                            q.weeklyUsedPercent?.let { put("weeklyUsedPercent", it) }
                            put("weeklyResetText", q.weeklyResetText)
                            q.additionalUsedPercent?.let { put("additionalUsedPercent", it) }
                            put("additionalLeftText", q.additionalLeftText)
                            put("additionalPermanent", q.additionalPermanent)
                            put("syncedAtEpochMs", q.syncedAtEpochMs)
                            put("syncedAtText", q.syncedAtText)
                        })
                    }
                }
            )
        }
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // a loadAccounts right after this call sees the new list.
        prefs.edit().putString(KEY_ACCOUNTS, arr.toString()).apply()
    }

    /**
     * Labels are compared trimmed and lowercased. For example, labels "Muse 1" and " muse 3" give
     * used = {"muse 1","muse 3"}, n stops at 2 and the result is "Muse 2"; labels that don't
     * follow the "Muse n" pattern never block a number.
     */
    fun nextSuggestedLabel(accounts: List<MuseAccount>): String {
        val used = accounts.map { it.label.trim().lowercase() }.toSet()
        var n = 1
        while ("muse $n" in used) n++
        return "Muse $n"
    }

    /**
     * Takes the first 12 hex characters of a random UUID with its dashes removed; the result is
     * not checked against ids already in use.
     */
    fun newProfileId(): String = "muse_${java.util.UUID.randomUUID().toString().replace("-", "").take(12)}"

    /**
     * Uses the device's current time, Indonesian month abbreviations and the "Dibuka" prefix.
     */
    fun formatOpenedTimestamp(): String {
        val fmt = SimpleDateFormat("dd MMM, HH:mm", Locale("id", "ID"))
        return "Dibuka ${fmt.format(Date())}"
    }

    fun formatSyncTimestamp(): String =
        SimpleDateFormat("dd MMM, HH:mm", Locale("id", "ID")).format(Date())

    /**
     * Returns the absolute path of the new JPEG, or null when the stream cannot be opened,
     * decoding fails or any step throws.
     */
    fun saveAvatarImage(accountId: String, sourceUri: Uri): String? {
        return runCatching {
            val dir = File(appContext.filesDir, "avatars").apply { mkdirs() }
            val input = appContext.contentResolver.openInputStream(sourceUri) ?: return null
            // The non-local return still closes the stream, because use closes it when the block
            // exits.
            val original: Bitmap = input.use { BitmapFactory.decodeStream(it) ?: return null }
            val maxSide = 256
            val w = original.width
            val h = original.height
            // Scales the longer side down to at most 256 pixels and never scales up. For example,
            // 1024x768 gives scale 0.25 and a 256x192 image, while 200x100 gives 1.28, so the
            // original is kept. coerceAtLeast(1) avoids dividing by zero.
            val scale = maxSide.toFloat() / maxOf(w, h).coerceAtLeast(1)
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(original, (w * scale).toInt().coerceAtLeast(1), (h * scale).toInt().coerceAtLeast(1), true)
            } else original
            // The file name starts with the account id so the cleanup below can find this
            // account's earlier avatars; the timestamp gives each save a new path.
            val out = File(dir, "${accountId}_${System.currentTimeMillis()}.jpg")
            // Remove older avatars of this account before writing the new one
            dir.listFiles { f -> f.name.startsWith("${accountId}_") }?.forEach { it.delete() }
            // Earlier files for this account are deleted before this write, at JPEG quality 88.
            FileOutputStream(out).use { os -> scaled.compress(Bitmap.CompressFormat.JPEG, 88, os) }
            // The identity check recycles the scaled copy only when createScaledBitmap produced a
            // separate bitmap, so the original is not recycled twice.
            if (scaled !== original) scaled.recycle()
            original.recycle()
            out.absolutePath
        }.getOrNull()
    }

    /**
     * Null or blank paths are ignored; the delete result and any exception are discarded.
     */
    fun deleteAvatarImage(avatarPath: String?) {
        if (avatarPath.isNullOrBlank()) return
        runCatching { File(avatarPath).delete() }
    }

    /**
     * The day key is a yyyy-MM-dd string in the device's default time zone. Locale.US keeps the
     * digits in a fixed form, so the keys match those built by recentDayKeys.
     */
    fun recordDailyOpen() {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val key = fmt.format(Date())
        val map = loadDailyMap().toMutableMap()
        map[key] = (map[key] ?: 0) + 1
        // Keep only last 14 days
        val keys = recentDayKeys(14).toSet()
        val trimmed = JSONObject()
        map.filterKeys { it in keys }.forEach { (k, v) -> trimmed.put(k, v) }
        prefs.edit().putString(KEY_DAILY_OPENS, trimmed.toString()).apply()
    }

    /**
     * Points run from oldest to newest and end with today; a day missing from the map counts as 0.
     * With days = 7 the first point is six days ago.
     */
    fun loadRecentDailyActivity(days: Int = 7): List<DailyActivityPoint> {
        val map = loadDailyMap()
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val dayLabel = SimpleDateFormat("EE", Locale("id", "ID"))
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -(days - 1))
        return List(days) {
            val key = fmt.format(cal.time)
            // Short Indonesian weekday names with any dots removed, cut to at most 3 characters.
            val label = dayLabel.format(cal.time).replace(".", "").take(3)
            val point = DailyActivityPoint(dayLabel = label, count = map[key] ?: 0)
            cal.add(Calendar.DAY_OF_YEAR, 1)
            point
        }
    }

    /**
     * Corrupt JSON gives an empty map, so the next recordDailyOpen starts counting again and
     * overwrites the stored value.
     */
    private fun loadDailyMap(): Map<String, Int> {
        val raw = prefs.getString(KEY_DAILY_OPENS, null) ?: return emptyMap()
        return runCatching {
            val obj = JSONObject(raw)
            buildMap {
                obj.keys().forEach { k -> put(k, obj.optInt(k, 0)) }
            }
        }.getOrElse { emptyMap() }
    }

    /**
     * Steps the calendar the same way as loadRecentDailyActivity, from days-1 days ago up to
     * today, so both produce the same set of keys.
     */
    private fun recentDayKeys(days: Int): List<String> {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -(days - 1))
        return List(days) {
            val k = fmt.format(cal.time)
            cal.add(Calendar.DAY_OF_YEAR, 1)
            k
        }
    }

    companion object {
        private const val PREFS_NAME = "muse_multi_accounts"
        private const val KEY_ACCOUNTS = "accounts_json"
        private const val KEY_DAILY_OPENS = "daily_opens_json"
    }
}
