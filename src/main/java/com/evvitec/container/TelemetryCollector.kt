/*
 * Fills HomeTelemetry records from two sources: device and app resource readings gathered
 * synchronously, and a network reachability probe run on the IO dispatcher. Each method takes an
 * existing record and returns a copy with only its own fields replaced, so a local snapshot and a
 * probe result can be merged in either order. Both stamp lastUpdated with the local wall-clock
 * time.
 */
package com.evvitec.container

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs
import androidx.webkit.WebViewCompat
import com.evvitec.container.ui.HomeTelemetry
import com.evvitec.container.ui.MuseAccount
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TelemetryCollector(private val context: Context) {

    /**
     * PERFORMS LOCAL HEALTH: Reads OS & App-level memory/storage.
     * No network needed.
     */
    fun collectLocalSnapshot(
        multiProfileSupported: Boolean,
        warmWebViewCount: Int,
        cookieProfileCount: Int,
        previous: HomeTelemetry
    ): HomeTelemetry {
        val runtime = Runtime.getRuntime()
        // Used heap is the allocated heap minus its free part, truncated to whole MiB. For
        // example, 300 MiB allocated with 120 MiB free gives 180.
        val heapUsedMb = ((runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)).toInt()
        // The floor of 1 keeps the max non-zero, so ratios computed against it cannot divide by
        // zero.
        val heapMaxMb = (runtime.maxMemory() / (1024 * 1024)).toInt().coerceAtLeast(1)

        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        // Without an ActivityManager, memInfo keeps its zero defaults. The coercions below keep
        // the maths defined in that case.
        am?.getMemoryInfo(memInfo)

        val totalRamBytes = memInfo.totalMem.coerceAtLeast(1)
        // Clamped at 0 so that an available figure above the total never yields negative usage.
        val usedRamBytes = (totalRamBytes - memInfo.availMem).coerceAtLeast(0)
        val totalRamGb = totalRamBytes / (1024f * 1024f * 1024f)
        val usedRamGb = usedRamBytes / (1024f * 1024f * 1024f)
        // Multiplying before dividing keeps integer precision. For example, 6 GiB used of 8 GiB
        // gives 75.
        val ramPercent = ((usedRamBytes * 100) / totalRamBytes).toInt().coerceIn(0, 100)

        val storageBytes = calculateAppWebDataSize()
        // A StatFs failure reports 0 GB free instead of throwing.
        val freeGb = runCatching {
            val stat = StatFs(Environment.getDataDirectory().path)
            stat.availableBytes / (1024f * 1024f * 1024f)
        }.getOrDefault(0f)

        val webViewVersion = runCatching {
            // The label is used both when no package is reported and when the lookup throws.
            WebViewCompat.getCurrentWebViewPackage(context)?.versionName ?: "System WebView"
        }.getOrDefault("System WebView")

        // Fields not set here, such as the online status and latency, are carried over unchanged
        // from previous.
        return previous.copy(
            appHeapUsedMb = heapUsedMb,
            appHeapMaxMb = heapMaxMb,
            deviceRamUsedGb = usedRamGb,
            deviceRamTotalGb = totalRamGb,
            deviceRamPercent = ramPercent,
            profileStorageBytes = storageBytes,
            deviceFreeGb = freeGb,
            webViewVersion = webViewVersion,
            multiProfileSupported = multiProfileSupported,
            warmWebViewCount = warmWebViewCount,
            cookieProfileCount = cookieProfileCount,
            lastUpdatedText = formatNow()
        )
    }

    /**
     * TAKES ACTUAL DATA: Probes muse.ai to discover real external server status.
     * THIS IS WHERE THE "ONLINE" CHECK ACTUALLY PERFORMS.
     */
    suspend fun probeMuseEndpoint(current: HomeTelemetry): HomeTelemetry = withContext(Dispatchers.IO) {
        // Timing starts before the connection opens, so latency includes the connect step and any
        // fallback GET.
        val startNs = System.nanoTime()
        var online = false
        var status: Int? = null
        var latencyMs: Long? = null

        try {
            val url = URL(MuseAccount.MUSE_BASE_URL)
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "HEAD"
                conn.connectTimeout = 4500
                conn.readTimeout = 4500
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("User-Agent", "MuseMultiContainer/1.0")

                // Do not read body. Calling this is the actual request.
                val code = conn.responseCode

                // 405 and 501 mean the server rejected HEAD, so the request is retried once as a
                // GET.
                if (code == 405 || code == 501) {
                    // Fallback to light GET if HEAD not implemented
                    val getConn = url.openConnection() as HttpURLConnection
                    try {
                        getConn.requestMethod = "GET"
                        getConn.connectTimeout = 4500
                        getConn.readTimeout = 4500
                        getConn.instanceFollowRedirects = true
                        getConn.setRequestProperty("User-Agent", "MuseMultiContainer/1.0")
                        // Asks for only the first byte to keep the transfer small. A 206 reply
                        // still falls within the online range.
                        getConn.setRequestProperty("Range", "bytes=0-0")
                        val getCode = getConn.responseCode
                        status = getCode
                        // Consider any non-5xx response as "online".
                        online = getCode in 200..499
                    } finally {
                        getConn.disconnect()
                    }
                } else {
                    status = code
                    // Accept 200..499 as proof of reachability.
                    online = code in 200..499
                }

                val elapsed = System.nanoTime() - startNs
                // Floored at 1 ms so a completed probe never reports zero. latencyMs stays null if
                // anything throws before this point.
                latencyMs = (elapsed / 1_000_000L).coerceAtLeast(1L)
            } finally {
                conn.disconnect()
            }
        } catch (t: Throwable) {
            // A failed probe keeps whatever was recorded before the failure
        }

        // On failure, online is false. status may still be set if the exception came after the
        // response code was read. isProbing is cleared either way.
        return@withContext current.copy(
            museOnline = online,
            museLatencyMs = latencyMs,
            museHttpStatus = status,
            isProbing = false,
            lastUpdatedText = formatNow()
        )
    }

    private fun calculateAppWebDataSize(): Long {
        // A null dataDir means no WebView roots, so only the cache and files directories are
        // counted.
        val appDataDir = context.applicationInfo.dataDir?.let(::File)
        val webviewRoots = appDataDir?.listFiles()
            ?.filter { it.isDirectory && it.name.startsWith("app_webview") }
            .orEmpty()

        val candidates = webviewRoots + listOf(context.cacheDir, context.filesDir)
        return candidates.sumOf { dirSize(it) }
    }

    private fun dirSize(file: File): Long {
        if (!file.exists()) return 0L
        if (file.isFile) return file.length()
        // Recurses into subdirectories. A directory whose listing returns null counts as 0.
        return file.listFiles()?.sumOf { dirSize(it) } ?: 0L
    }

    private fun formatNow(): String {
        // A new formatter is made on each call, which avoids sharing a SimpleDateFormat (not
        // thread-safe) between the IO dispatcher and other callers.
        val fmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        return fmt.format(Date())
    }
}

/** The activity's local snapshot: memory, storage and the counts of warm and logged-in profiles. */
internal fun collectTelemetrySnapshot(activity: MainActivity, cookieIds: Set<String>): HomeTelemetry =
    activity.telemetryCollector.collectLocalSnapshot(
        multiProfileSupported = activity.webViewManager.isMultiProfileSupported(),
        warmWebViewCount = activity.warmAccountIds.size,
        cookieProfileCount = cookieIds.size,
        previous = activity.telemetry,
    )
