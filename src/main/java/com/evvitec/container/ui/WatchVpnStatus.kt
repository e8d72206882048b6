/*
 * Polls VPN detection through VpnGate and writes a status string into shared Compose state,
 * looping until its coroutine is cancelled.
 */
package com.evvitec.container.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evvitec.container.VpnGate
import kotlinx.coroutines.delay

// Refreshes the VPN status every 2 seconds unless an IP test result or test progress is being shown.
suspend fun watchVpnStatus(context: Context, vpnStatus: MutableState<String>) {
    delay(2000)
    while (true) {
        // Text starting with any of these three prefixes is left as is until another writer
        // replaces it.
        if (!vpnStatus.value.startsWith("IP keluar") && !vpnStatus.value.startsWith("Mengetes") && !vpnStatus.value.startsWith("Tes IP gagal")) {
            vpnStatus.value = if (VpnGate.vpnAktif(context)) "VPN terdeteksi nyala" else "VPN belum terdeteksi nyala"
        }
        delay(2000)
    }
}
