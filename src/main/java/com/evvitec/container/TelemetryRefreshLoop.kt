/*
 * Runs one telemetry refresh when no account is active. It then keeps refreshing every five
 * seconds while the monitor tab stays selected.
 */
package com.evvitec.container

import com.evvitec.container.ui.HomeTab
import kotlinx.coroutines.delay

internal suspend fun MainActivity.handleMainActivityLaunchedEffect() {
    configureSystemBars(activeAccountId == null, selectedHomeTab)
    if (activeAccountId == null) {
        val enteredMonitor = selectedHomeTab == HomeTab.MONITOR
        refreshTelemetry(telemetry.museOnline == null, true)
        // The group room tab also reloads its room and agents here, then returns because it is not
        // the monitor tab.
        if (selectedHomeTab == HomeTab.GROUP_ROOM) { refreshGroupRoom(); warmGroupRoomAgents() }
        if (!enteredMonitor) return
    }
    // Both conditions are checked again after each refresh, so opening an account or switching
    // tabs stops the polling.
    while (activeAccountId == null && selectedHomeTab == HomeTab.MONITOR) {
        delay(5_000)
        refreshTelemetry(false, false)
    }
}
