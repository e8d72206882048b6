/*
 * Renders a settings block with an outbound-IP test button and three switches, each backed by a
 * SharedPreferences boolean. The caller supplies vpnStatus and wajibVpn as Compose state, so the
 * status line and the VPN-required flag update wherever else those same objects are read. The
 * other two switch states are held locally and seeded from prefs. Every switch writes its new
 * value to state first and then persists it with apply(). The keep-alive switch also calls
 * KeepAliveService.setEnabled.
 */
package com.evvitec.container.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvitec.container.VpnGate
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blok toggle pengaturan: Penjaga VPN, Wajib VPN, Setuju Otomatis, Jaga Muse Tetap Aktif.
 */
internal class SettingsPageSwitches(
    private val vpnStatus: MutableState<String>,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val wajibVpn: MutableState<Boolean>
) {

    /**
     * Calling the instance like a function emits the whole block, so it must be invoked from
     * inside a composable scope.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Penjaga VPN & Tampilan", color = MuseColors.textPrimary, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
            // The click shows a pending message at once, then runs the lookup on a new Thread,
            // because blocking network I/O cannot run on the main thread.
            Surface(onClick = {
                vpnStatus.value = "Mengetes IP keluar..."
                Thread {
                    val hasil = try {
                        // Both timeouts are 8000 ms, so a stalled connect or read ends in the
                        // catch branch instead of leaving the thread waiting.
                        val conn = (URL("https://ipwho.is/").openConnection() as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 8000 }
                        val body = conn.inputStream.bufferedReader().use { it.readText() }
                        // optString turns missing fields into empty strings. A reply that only has
                        // an ip field still succeeds and shows blank city and country text.
                        val json = JSONObject(body)
                        "IP keluar: ${json.optString("ip")} • ${json.optString("city")}, ${json.optString("country")}"
                    } catch (e: Exception) { "Tes IP gagal, cek koneksi/VPN kak." }
                    // The result is posted to the main looper so the Compose state is only written
                    // on the UI thread.
                    Handler(Looper.getMainLooper()).post { vpnStatus.value = hasil }
                }.start()
            }, shape = CircleShape, color = MuseColors.accent, modifier = Modifier.fillMaxWidth()) {
                Text("Cek IP Keluar", color = Color.White, modifier = Modifier.padding(14.dp))
            }
            Text(vpnStatus.value, color = MuseColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Wajib VPN", color = MuseColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
                    Text("Akun hanya dibuka saat VPN (mis. Ninja) atau Proxy Wilayah nyala. VPN putus, jendela Muse tertutup otomatis.", color = MuseColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
                // Flipping the switch either way refreshes the status line with a new
                // VpnGate.vpnAktif check. This shows right away whether a VPN is currently
                // detected.
                Switch(checked = wajibVpn.value, onCheckedChange = { on -> wajibVpn.value = on; prefs.edit().putBoolean("wajib_vpn", on).apply(); vpnStatus.value = if (VpnGate.vpnAktif(context)) "VPN terdeteksi nyala" else "VPN belum terdeteksi nyala" })
            }
            // The value is false if the key was never written. remember keeps it across
            // recompositions, and it is read from prefs again each time this block enters
            // composition.
            val autoAllow = remember { mutableStateOf(prefs.getBoolean("auto_allow_semua", false)) }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Setuju Otomatis Semua Akun", color = MuseColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
                    Text("Semua akun Muse otomatis klik Allow tiap ada permintaan persetujuan.", color = MuseColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
                Switch(checked = autoAllow.value, onCheckedChange = { on -> autoAllow.value = on
                    prefs.edit().putBoolean("auto_allow_semua", on).apply() })
            }
            // Same pattern as the switch above, with false as the default if the key is unset.
            val jagaAktif = androidx.compose.runtime.remember { mutableStateOf(prefs.getBoolean("jaga_aktif", false)) }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Jaga Muse Tetap Aktif", color = MuseColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
                    Text("Muse tetap terbuka di belakang dan siap jawab. Ada notifikasi permanen, baterai lebih boros, tidak makan token.", color = MuseColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
                // The preference and the service are changed in the same callback, so the saved
                // flag matches the last state that was requested of the service.
                Switch(checked = jagaAktif.value, onCheckedChange = { on ->
                    jagaAktif.value = on
                    prefs.edit().putBoolean("jaga_aktif", on).apply()
                    com.evvitec.container.KeepAliveService.setEnabled(context, on)
                })
            }
        }
    }
}
