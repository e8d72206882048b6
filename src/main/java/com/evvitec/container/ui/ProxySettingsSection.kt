/*
 * Renders the proxy controls of the settings page and drives ProxyManager from them, keeping all
 * visible state in MutableState holders passed in by the caller. The endpoint field writes
 * straight into endpoint. The enable and disable buttons each save new settings first, set
 * proxyBusy, then call apply; its callback clears proxyBusy and writes the outcome into
 * proxyStatus and proxyOn. The test button parses the same field and runs a blocking check on a
 * worker thread, posting the description back to the main looper.
 */
package com.evvitec.container.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvitec.container.ProxyManager
import com.evvitec.container.ProxySettings

/** Proxy section of the settings page: enable, disable and test the outbound IP through the proxy. */
internal class ProxySettingsSection(
    private val proxyManager: ProxyManager,
    private val endpoint: MutableState<String>,
    private val proxyStatus: MutableState<String>,
    private val proxyBusy: MutableState<Boolean>,
    private val proxyOn: MutableState<Boolean>,
) {
    /**
     * Reads endpoint, proxyStatus and proxyBusy during composition, so writes to them recompose
     * this section; proxyOn is only written here, never read.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "Proxy Wilayah", style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                color = MuseColors.textPrimary
            )
            Text(
                "Tempel endpoint proxy bro, format host:port:username:password. " +
                        "Semua akun lewat proxy ini, kalau proxy gagal akun tidak dibuka lewat IP asli.",
                style = MaterialTheme.typography.bodySmall,
                color = MuseColors.textSecondary,
            )
            OutlinedTextField(
                value = endpoint.value,
                onValueChange = { endpoint.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Endpoint Proxy") },
                placeholder = { Text("host:port:username:password") },
                singleLine = true,
            )
            Text(
                proxyStatus.value, style = MaterialTheme.typography.bodySmall,
                color = MuseColors.textSecondary
            )
            // weight(1f) on both buttons splits the row width evenly between enable and disable.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Clicks are ignored while busy. A blank field is accepted: parseEndpoint then
                // yields null and the saved settings are reused with enabled set to true. Only
                // non-blank text that fails to parse is rejected.
                Surface(
                    onClick = {
                        if (proxyBusy.value) return@Surface
                        val parsed = ProxySettings.parseEndpoint(endpoint.value)
                        if (parsed == null && endpoint.value.isNotBlank()) {
                            proxyStatus.value = "Format endpoint tidak dikenali bro."
                            // Returning here, before save, leaves the stored settings, proxyOn and
                            // proxyBusy unchanged for an unparsable entry.
                            return@Surface
                        }
                        val settings = (parsed ?: proxyManager.settings).copy(enabled = true)
                        proxyManager.save(settings)
                        proxyBusy.value = true
                        proxyStatus.value = "Menyalakan proxy..."
                        proxyManager.apply { ok, msg ->
                            proxyOn.value = ok
                            // proxyOn follows ok, so a failed enable shows the proxy as off.
                            // Clearing busy here unlocks both buttons again.
                            proxyBusy.value = false
                            proxyStatus.value = msg
                        }
                    },
                    modifier = Modifier.weight(1f),
                    shape = CircleShape,
                    color = MuseColors.accent,
                ) { Text(if (proxyBusy.value) "..." else "Aktifkan") }
                // Only the enabled flag changes, so the stored endpoint survives; a later enable
                // with a blank field restores it. Unlike enable, no progress text is shown before
                // apply.
                Surface(
                    onClick = {
                        if (proxyBusy.value) return@Surface
                        proxyManager.save(proxyManager.settings.copy(enabled = false))
                        proxyBusy.value = true
                        proxyManager.apply { ok, msg ->
                            proxyOn.value = false
                            // proxyOn is set false whatever ok reports, because the saved settings
                            // already say disabled.
                            proxyBusy.value = false
                            proxyStatus.value = msg
                        }
                    },
                    modifier = Modifier.weight(1f),
                    shape = CircleShape,
                    color = MuseColors.surfaceSoft,
                    border = BorderStroke(1.dp, MuseColors.borderSubtle),
                ) { Text("Matikan") }
            }
            // This button does not check proxyBusy and saves nothing. It tests the parsed field,
            // or the saved settings whenever parsing returns null, which includes invalid
            // non-blank text.
            Surface(
                onClick = {
                    val parsed = ProxySettings.parseEndpoint(endpoint.value) ?: proxyManager.settings
                    proxyStatus.value = "Mengetes IP keluar lewat proxy..."
                    // The IP test blocks, so it runs off the main thread and posts the result back.
                    Thread {
                        val result = proxyManager.testIpBlocking(parsed)
                        // Posting through a Handler on the main looper moves the proxyStatus write
                        // from the worker thread back onto the main thread.
                        Handler(Looper.getMainLooper()).post {
                            proxyStatus.value = result.describe()
                        }
                    }.start()
                },
                modifier = Modifier.fillMaxWidth(),
                shape = CircleShape,
                color = MuseColors.surfaceSoft,
                border = BorderStroke(1.dp, MuseColors.borderSubtle),
            ) { Text("Tes IP") }
        }
    }
}
