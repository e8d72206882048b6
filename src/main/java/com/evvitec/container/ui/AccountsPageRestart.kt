/*
 * Stores every argument of an accounts-page call so that call can be repeated later as a
 * (Composer, Int) -> Unit. The accounts list, filter, telemetry, warm-id set and update info are
 * the page's data, and seven callbacks carry user actions back out. invoke hands all fourteen
 * captured values in declaration order, then the composer and change flags, to
 * restartAccountsPage.
 */
package com.evvitec.container.ui

import androidx.compose.runtime.Composer
import com.evvitec.container.AppUpdateInfo

class AccountsPageRestart(
    val accounts: List<MuseAccount>,
    val selectedFilter: AccountFilter,
    val telemetry: HomeTelemetry,
    val warmAccountIds: Set<String>,
    val availableUpdate: AppUpdateInfo,
    val onOpenUpdateDialog: () -> Unit,
    val onFilterSelected: (AccountFilter) -> Unit,
    val onRefreshTelemetry: () -> Unit,
    val onInspectAccount: (MuseAccount) -> Unit,
    val onOpenAccount: (MuseAccount) -> Unit,
    val onAddAccountClick: () -> Unit,
    val onEditAvatar: (MuseAccount) -> Unit,
    val changed: Int,
    val default: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        return restartAccountsPage(
            accounts,
            selectedFilter,
            telemetry,
            warmAccountIds,
            availableUpdate,
            onOpenUpdateDialog,
            onFilterSelected,
            onRefreshTelemetry,
            onInspectAccount,
            onOpenAccount,
            onAddAccountClick,
            onEditAvatar,
            changed,
            default,
            composer,
            force,
        )
    }
}
