/*
 * Decides whether an account may be opened: when "Wajib VPN" is on, a VPN or the regional proxy
 * must be active first.
 */
package com.evvitec.container

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object VpnGate {
    /** The "wajib_vpn" switch of the Settings tab, off until the user turns it on. */
    fun wajibVpn(context: Context): Boolean =
        context.getSharedPreferences("muse_app_prefs", Context.MODE_PRIVATE).getBoolean("wajib_vpn", false)

    /** True when the default network runs over a VPN. */
    fun vpnAktif(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    /** True when the regional proxy is switched on and ready ("Proxy aktif"). */
    fun proxyAktif(proxy: ProxyManager): Boolean = proxy.settings.enabled && proxy.ready

    fun bolehBuka(context: Context, proxy: ProxyManager): Boolean = !wajibVpn(context) || vpnAktif(context) || proxyAktif(proxy)
}
