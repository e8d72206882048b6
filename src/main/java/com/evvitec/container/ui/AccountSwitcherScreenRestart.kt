/*
 * Freezes the full argument set of an account-switcher screen call, so the screen can be
 * recomposed on demand. That set covers account data, per-tab state, settings flags, many
 * callbacks, a modifier and six trailing Int values. Composition invokes it with a composer and
 * change flags. invoke then forwards every captured value, in declaration order, to
 * restartAccountSwitcherScreen, followed by those two.
 */
package com.evvitec.container.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.evvitec.container.AppUpdateInfo

/**
 * Each property is set once at construction and is read-only, so every invocation replays the
 * screen with the same inputs; only the composer and change flags differ between calls.
 */
class AccountSwitcherScreenRestart(
    val accounts: List<MuseAccount>,
    val headerContent: (Composer, Int) -> Unit,
    val tab: HomeTab,
    val selectedFilter: AccountFilter,
    val telemetry: HomeTelemetry,
    val dailyActivity: List<DailyActivityPoint>,
    val warmAccountIds: Set<String>,
    val cookieAccountIds: Set<String>,
    val onFilterSelected: (AccountFilter) -> Unit,
    val onOpenAccount: (MuseAccount) -> Unit,
    val onOpenUpdateDialog: () -> Unit,
    val onInspectAccount: (MuseAccount) -> Unit,
    val onRefreshTelemetry: () -> Unit,
    val groupRoomContent: @Composable () -> Unit,
    val onSyncAccountQuota: (MuseAccount) -> Unit,
    val pageContent: (Any?, Any?, Any?, Any?) -> Unit,
    val onCloseWarmTab: (MuseAccount) -> Unit,
    val onEditAvatar: (MuseAccount) -> Unit,
    val onToggleCardSound: (Boolean) -> Unit,
    val onCheckUpdateClick: () -> Unit,
    val onToggleBackgroundMonitor: (Boolean) -> Unit,
    val installedVersion: String,
    val availableUpdate: AppUpdateInfo,
    val isCheckingUpdate: Boolean,
    val cardSoundEnabled: Boolean,
    val updateStatusMessage: String,
    val backgroundMonitorEnabled: Boolean,
    val warmCount: Int,
    val profileLabel: String,
    val showUpdateBadge: Boolean,
    val showEmptyState: Boolean,
    val isRefreshing: Boolean,
    val onSyncAll: () -> Unit,
    val onAddAccount: () -> Unit,
    val onCloseAllWarmTabs: () -> Unit,
    val onRetry: () -> Unit,
    val onResetAccount: (MuseAccount) -> Unit,
    val onAvatarChanged: (MuseAccount) -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int,
    val default: Int,
    val default1: Int,
) : (Composer, Int) -> Unit {
    // Argument order must match restartAccountSwitcherScreen's parameter list exactly: many
    // neighbours share a type, such as the Boolean flags, the String labels and the (MuseAccount)
    // -> Unit callbacks, so a swap would still compile but wire the wrong value.
    override fun invoke(composer: Composer, force: Int) {
        return restartAccountSwitcherScreen(
            accounts,
            headerContent,
            tab,
            selectedFilter,
            telemetry,
            dailyActivity,
            warmAccountIds,
            cookieAccountIds,
            onFilterSelected,
            onOpenAccount,
            onOpenUpdateDialog,
            onInspectAccount,
            onRefreshTelemetry,
            groupRoomContent,
            onSyncAccountQuota,
            pageContent,
            onCloseWarmTab,
            onEditAvatar,
            onToggleCardSound,
            onCheckUpdateClick,
            onToggleBackgroundMonitor,
            installedVersion,
            availableUpdate,
            isCheckingUpdate,
            cardSoundEnabled,
            updateStatusMessage,
            backgroundMonitorEnabled,
            warmCount,
            profileLabel,
            showUpdateBadge,
            showEmptyState,
            isRefreshing,
            onSyncAll,
            onAddAccount,
            onCloseAllWarmTabs,
            onRetry,
            onResetAccount,
            onAvatarChanged,
            modifier,
            changed,
            changed1,
            changed2,
            changed3,
            default,
            default1,
            composer,
            force,
        )
    }
}
