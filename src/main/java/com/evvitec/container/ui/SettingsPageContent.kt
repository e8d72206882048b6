/*
 * Renders a Compose settings screen showing the installed version, a status line and a manual
 * update check. The check button resets its local state and starts a background thread that reads
 * a remote version JSON. The thread compares that JSON's versionCode with the installed package's
 * and posts the result to the main looper. When the remote build is newer, its download link is
 * kept in state and an install button appears, which opens the link with an ACTION_VIEW intent.
 */
package com.evvitec.container.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import com.evvitec.container.AppUpdateInfo
import com.evvitec.container.R
import java.net.URL
import org.json.JSONObject

/**
 * The two parameters updateStatusMessage and availableUpdate only style the header; the manual
 * check below keeps its own remembered state and never writes back to them.
 */
@Composable
internal fun SettingsPageContent(
    context: Context,
    installedVersion: String,
    updateStatusMessage: String?,
    availableUpdate: AppUpdateInfo?
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Image(
                painter = painterResource(R.drawable.ic_muse_mascots),
                contentDescription = "Multix",
                modifier = Modifier.width(72.dp).height(36.dp),
                contentScale = ContentScale.Fit
            )
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "Multix v$installedVersion",
                    color = MuseColors.textPrimary,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
                // When updateStatusMessage is null, a fixed tagline is shown instead. The accent
                // colour depends only on availableUpdate being non-null, whatever message is
                // shown.
                Text(
                    updateStatusMessage ?: "Semua akun Muse kakak, satu tempat",
                    color = if (availableUpdate != null) MuseColors.accentText else MuseColors.textSecondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // cek update manual
        var cekStatus by remember { mutableStateOf<String?>(null) }
        // A non-null link makes the install button visible. Each press resets it to null first, so
        // a link from an earlier check stays hidden while a new one runs.
        var apkBaru by remember { mutableStateOf<String?>(null) }

        // Tombol cek update
        Button(
            onClick = {
                cekStatus = "Mengecek update kak..."
                apkBaru = null
                Thread {
                    // Any exception from the network read, JSON parsing or package lookup lands in
                    // the catch, which posts a generic failure message and leaves the link null.
                    try {
                        val objUrl = URL("https://multix.example/version.json")
                        val txt = objUrl.readText()
                        val j = JSONObject(txt)
                        // A response without versionCode yields 0. For example, remote 12 against
                        // installed 11 counts as newer, while remote 0 against installed 11
                        // reports up to date.
                        val vc = j.optInt("versionCode", 0)
                        val vn = j.optString("versionName", "")
                        // If apkUrl is absent, a fixed fallback link is used, so a newer version
                        // always comes with a link to open.
                        val url = j.optString("apkUrl", "https://multix.example/Multix.apk")
                        // versionCode paket yang terpasang
                        val terpasang = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
                        // The remembered state is written on the main thread through this Handler
                        // rather than from the worker thread.
                        Handler(Looper.getMainLooper()).post {
                            if (vc > terpasang) {
                                cekStatus = "Ada versi baru Multix kak v$vn, lebih rapi dan lebih stabil."
                                apkBaru = url
                            } else {
                                cekStatus = "Sudah versi terbaru kak."
                            }
                        }
                    } catch (e: Exception) {
                        Handler(Looper.getMainLooper()).post {
                            cekStatus = "Belum bisa cek update kak, cek internet kakak lalu coba lagi ya."
                        }
                    }
                }.start()
            },
            modifier = Modifier.fillMaxWidth()
        ) { checkUpdateButtonContent() }

        // The status line appears only after the first press, because cekStatus starts as null.
        cekStatus?.let {
            Text(it, color = MuseColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }

        // Tombol install update
        if (apkBaru != null) {
            // The stored link is handed unchanged to whichever activity resolves ACTION_VIEW for
            // it.
            Button(
                onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkBaru)))
                },
                modifier = Modifier.fillMaxWidth()
            ) { installUpdateButtonContent() }
        }
    }
}

/**
 * Button labels live in separate composables, so each Button's content lambda only calls one
 * function.
 */
@Composable
private fun checkUpdateButtonContent() {
    Text("Cek Update")
}

@Composable
private fun installUpdateButtonContent() {
    Text("Install Update")
}
