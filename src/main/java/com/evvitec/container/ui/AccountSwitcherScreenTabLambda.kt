/*
 * Picks and composes the content of one home tab. The instance holds the data, callbacks and three
 * MutableState holders. invoke receives the tab and decides whether the call can be skipped;
 * otherwise it opens a replace group for that tab and calls AccountsPage, MonitorPage,
 * SettingsPage or the supplied group-room content. The accounts and monitor branches wrap the
 * state holders in remembered lambdas before handing them down, so those pages change that state
 * through callbacks rather than holding the MutableStates themselves.
 */
package com.evvitec.container.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.evvitec.container.AppUpdateInfo

/**
 * The three MutableState fields are written only through lambdas built in invoke, which call
 * setInspectingAccountId, setAvatarEditingAccountId and setResettingAccount.
 */
internal class AccountSwitcherScreenTabLambda(
    val accounts: List<MuseAccount>,
    val selectedFilter: AccountFilter,
    val telemetry: HomeTelemetry,
    val warmAccountIds: Set<String>,
    val availableUpdate: AppUpdateInfo,
    val onOpenUpdateDialog: () -> Unit,
    val onFilterSelected: (AccountFilter) -> Unit,
    val onRefreshTelemetry: () -> Unit,
    val onOpenAccount: (MuseAccount) -> Unit,
    val onAddAccountClick: () -> Unit,
    val dailyActivity: List<DailyActivityPoint>,
    val cookieAccountIds: Set<String>,
    val onSyncAccountQuota: (MuseAccount) -> Unit,
    val onCloseWarmTab: (MuseAccount) -> Unit,
    val onCloseAllWarmTabs: () -> Unit,
    val groupRoomContent: (Composer, Int) -> Unit,
    val installedVersion: String,
    val isCheckingUpdate: Boolean,
    val updateStatusMessage: String,
    val cardSoundEnabled: Boolean,
    val backgroundMonitorEnabled: Boolean,
    val onCheckUpdateClick: () -> Unit,
    val onToggleCardSound: (Boolean) -> Unit,
    val onToggleBackgroundMonitor: (Boolean) -> Unit,
    val inspectingAccountId: MutableState<String>,
    val avatarEditingAccountId: MutableState<String>,
    val resettingAccount: MutableState<MuseAccount?>,
) : (HomeTab, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(tab: HomeTab, page: Composer, changed: Int) {
        sourceInformation(page, "C:AccountSwitcherScreen.kt#m9ml8g")
        var dirty = changed
        // If the caller's changed carries neither bit 2 nor bit 4 for the tab, the composer is
        // asked: 4 marks a different tab from last time, 2 the same one.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (page.changed(tab)) 4 else 2)
        }
        // Skip when the tab is unchanged and the composer allows skipping.
        if ((dirty and 0x13) == 18 && page.skipping) {
            // Worked case: changed = 16 with the same tab gives dirty = 18, and 18 and 0x13 = 18,
            // so the group is skipped; a new tab gives 20, masked to 16, and bit 1 in changed also
            // blocks the skip.
            page.skipToGroupEnd()
        } else {
            // Start and end trace markers are each guarded by the same check, so they pair up only
            // when tracing is active for the whole call.
            if (isTraceInProgress()) {
                traceEventStart(
                    532175155,
                    dirty,
                    -1,
                    "com.evvitec.container.ui.AccountSwitcherScreen.<anonymous>.<anonymous>.<anonymous> (AccountSwitcherScreen.kt:178)",
                )
            }
            // Each branch uses its own replace-group key, so switching tabs discards the previous
            // tab's slots rather than reusing them for a different page.
            when (tab) {
                HomeTab.ACCOUNTS -> {
                    page.startReplaceGroup(1441973280)
                    sourceInformation(page, "188@8985L31,191@9175L34,179@8472L759")
                    // Callbacks are remembered so they keep their identity across recompositions.
                    page.startReplaceGroup(1441988968)
                    sourceInformation(page, "CC(remember):AccountSwitcherScreen.kt#9igjgp")
                    // rememberedValue returns Composer.Empty only the first time this slot is
                    // reached; the lambda is built and stored then, and every later composition
                    // reuses that same instance.
                    var cachedInspect: Any? = page.rememberedValue()
                    if (cachedInspect === Composer.Empty) {
                        cachedInspect = { account: MuseAccount -> setInspectingAccountId(inspectingAccountId, account.id) }
                        page.updateRememberedValue(cachedInspect)
                    }
                    val onInspectAccount = cachedInspect as (MuseAccount) -> Unit
                    page.endReplaceGroup()
                    page.startReplaceGroup(1441995051)
                    sourceInformation(page, "CC(remember):AccountSwitcherScreen.kt#9igjgp")
                    var cachedEditAvatar: Any? = page.rememberedValue()
                    if (cachedEditAvatar === Composer.Empty) {
                        cachedEditAvatar = { account: MuseAccount -> setAvatarEditingAccountId(avatarEditingAccountId, account.id) }
                        page.updateRememberedValue(cachedEditAvatar)
                    }
                    val onEditAvatar = cachedEditAvatar as (MuseAccount) -> Unit
                    page.endReplaceGroup()
                    // AccountsPage receives the remembered inspect and edit-avatar lambdas rather
                    // than constructor callbacks, so these two actions go through
                    // setInspectingAccountId and setAvatarEditingAccountId with the account's id.
                    AccountsPage(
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
                        page,
                        100663296,
                        48,
                    )
                    page.endReplaceGroup()
                }
                HomeTab.MONITOR -> {
                    page.startReplaceGroup(1441998857)
                    sourceInformation(page, "206@9961L25,194@9272L736")
                    page.startReplaceGroup(1442020194)
                    sourceInformation(page, "CC(remember):AccountSwitcherScreen.kt#9igjgp")
                    var cachedReset: Any? = page.rememberedValue()
                    // Unlike the id setters in the accounts branch, the reset lambda stores the
                    // whole MuseAccount, not just its id.
                    if (cachedReset === Composer.Empty) {
                        cachedReset = { account: MuseAccount -> setResettingAccount(resettingAccount, account) }
                        page.updateRememberedValue(cachedReset)
                    }
                    val onResetAccount = cachedReset as (MuseAccount) -> Unit
                    page.endReplaceGroup()
                    // MonitorPage also gets the daily activity, cookie-account ids and warm-tab
                    // closing callbacks, which the accounts branch does not pass on.
                    MonitorPage(
                        accounts,
                        telemetry,
                        dailyActivity,
                        warmAccountIds,
                        cookieAccountIds,
                        onRefreshTelemetry,
                        onAddAccountClick,
                        onOpenAccount,
                        onSyncAccountQuota,
                        onCloseWarmTab,
                        onCloseAllWarmTabs,
                        onResetAccount,
                        null,
                        page,
                        0,
                        48,
                        4096,
                    )
                    page.endReplaceGroup()
                }
                HomeTab.GROUP_ROOM -> {
                    page.startReplaceGroup(1442023099)
                    sourceInformation(page, "209@10052L18")
                    // Group-room content is composed as given, with changed set to 0, so it
                    // receives no precomputed change bits from this call.
                    groupRoomContent(page, 0)
                    page.endReplaceGroup()
                }
                HomeTab.SETTINGS -> {
                    page.startReplaceGroup(1442025892)
                    sourceInformation(page, "211@10112L891")
                    // SettingsPage is fed derived values rather than whole collections: the count
                    // of warm account ids (three ids gives 3) and the profile storage bytes taken
                    // from telemetry.
                    SettingsPage(
                        installedVersion,
                        availableUpdate,
                        isCheckingUpdate,
                        updateStatusMessage,
                        cardSoundEnabled,
                        backgroundMonitorEnabled,
                        warmAccountIds.size,
                        telemetry.profileStorageBytes,
                        onCheckUpdateClick,
                        onOpenUpdateDialog,
                        onToggleCardSound,
                        onToggleBackgroundMonitor,
                        onCloseAllWarmTabs,
                        null,
                        page,
                        0,
                        0,
                        8192,
                    )
                    page.endReplaceGroup()
                }
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
