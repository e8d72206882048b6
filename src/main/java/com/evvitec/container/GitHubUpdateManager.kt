/*
 * Reads the installed version, downloads a release's APK with progress, and hands it to the
 * system installer.
 */
package com.evvitec.container

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stateless helpers for reading the app version, fetching an update APK and opening the installer.
 */
object GitHubUpdateManager {
    /**
     * Falls back to "?" when the package lookup throws or the version name is null, so callers
     * always get text to show.
     */
    fun getInstalledVersionName(context: Context): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "?"

    /** Saves the APK under the cache folder; onProgress gets 0..100, or stays 0 without a size. */
    suspend fun downloadApk(context: Context, update: AppUpdateInfo, onProgress: (Int) -> Unit): Result<File> =
        withContext(Dispatchers.IO) {
            // Every failure inside comes back as Result.failure instead of being thrown to the
            // caller, including the HTTP check below and any stream error.
            runCatching {
                val conn = URL(update.apkUrl).openConnection() as HttpURLConnection
                try {
                    // A status outside 200..299 throws here, so no file is written for an error
                    // page.
                    check(conn.responseCode in 200..299) { "Server merespons HTTP ${conn.responseCode}" }
                    // Prefers the Content-Length header. When that is missing or not positive, the
                    // size from the release info is used, and if that is also 0, no progress is
                    // reported at all.
                    val total = conn.contentLengthLong.takeIf { it > 0 } ?: update.apkSizeBytes
                    // Files go to cache/updates and are named by the release version, so
                    // downloading the same version again writes over the earlier file.
                    val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "Multix-${update.latestVersion}.apk")
                    conn.inputStream.use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(16 * 1024)
                            var done = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                done += read
                                // Long arithmetic keeps done * 100 from overflowing on large
                                // files; for example, 6,000,000 of 24,000,000 bytes gives 25. The
                                // clamp holds at 100 if more bytes arrive than expected, and each
                                // update is posted on the main thread.
                                if (total > 0) withContext(Dispatchers.Main) { onProgress((done * 100 / total).toInt().coerceIn(0, 100)) }
                            }
                        }
                    }
                    file
                } finally {
                    // Runs on success and on failure, after the streams above are closed.
                    conn.disconnect()
                }
            }
        }

    fun installApk(context: Context, file: File) {
        // NEW_TASK lets the installer start from any Context, not only an Activity, and the read
        // grant goes along with the file URI.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A failed launch is swallowed, so the caller gets no sign that the installer did not
        // open.
        runCatching { context.startActivity(intent) }
    }
}
