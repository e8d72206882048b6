/*
 * The home screen: the page of the selected tab above a bottom tab bar, plus the dialogs that the
 * pages open (account token popup, avatar and accent editor, session reset, app update). The
 * pages are composed through restart groups whose scopes are the restart classes, such as
 * AccountSwitcherScreenRestart, so each page recomposes on its own with the arguments it was last
 * called with.
 */
package com.evvitec.container.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvitec.container.AppUpdateInfo

/**
 * Passed down when no update is known. Every page checks latestVersion.isNotBlank(), so this blank
 * version hides the update banner and the view button, while showUpdateBadge carries whether an
 * update really exists.
 */
private val NO_UPDATE = AppUpdateInfo("", "", "", "", "", 0L, "")

@Composable
fun AccountSwitcherScreen(
    accounts: List<MuseAccount>,
    activeContent: @Composable () -> Unit,
    selectedTab: HomeTab,
    selectedFilter: AccountFilter,
    telemetry: HomeTelemetry,
    dailyActivity: List<DailyActivityPoint>,
    warmAccounts: Set<String>,
    cookieAccounts: Set<String>,
    onTabChange: (HomeTab) -> Unit,
    onFilterChange: (AccountFilter) -> Unit,
    onRefresh: () -> Unit,
    onOpen: (MuseAccount) -> Unit,
    onAdd: () -> Unit,
    onRename: (MuseAccount, String) -> Unit,
    onSetAvatar: (MuseAccount) -> Unit,
    onUpdateAppearance: (MuseAccount, String, String, Boolean) -> Unit,
    onReset: (MuseAccount) -> Unit,
    onDelete: (MuseAccount) -> Unit,
    onCloseWarmTab: (MuseAccount) -> Unit,
    onCloseAllWarmTabs: () -> Unit,
    onScanUsage: (MuseAccount) -> Unit,
    installedVersion: String,
    availableUpdate: AppUpdateInfo?,
    showUpdateDialog: Boolean,
    isCheckingUpdate: Boolean,
    updateStatusMessage: String?,
    isDownloadingUpdate: Boolean,
    downloadProgress: Int,
    downloadError: String?,
    downloadedApkReady: Boolean,
    cardSoundEnabled: Boolean,
    backgroundMonitorEnabled: Boolean,
    onCheckUpdate: () -> Unit,
    onOpenUpdateDialog: () -> Unit,
    onDismissUpdateDialog: () -> Unit,
    onStartUpdate: () -> Unit,
    onToggleCardSound: (Boolean) -> Unit,
    onToggleBackgroundMonitor: (Boolean) -> Unit,
) {
    // Id of the account whose info dialog is open, where an empty string means none. The dialog
    // looks the id up in accounts on each composition, so deleting that account closes it.
    val inspectingAccountId = remember { mutableStateOf("") }
    // Same scheme for the appearance dialog: an empty id means it is closed.
    val avatarEditingAccountId = remember { mutableStateOf("") }
    // The account awaiting reset confirmation is held as an object rather than an id, so its
    // dialog stays up even if the account list changes.
    val resettingAccount = remember { mutableStateOf<MuseAccount?>(null) }
    // The bottom tab bar, handed to the restart function as headerContent. That function draws it
    // after the page box, so it ends up below the page.
    val tabBar: @Composable () -> Unit = {
        Row(Modifier.fillMaxWidth().background(MuseColors.navBarBg).navigationBarsPadding().padding(8.dp)) {
            // One equal-width cell per HomeTab entry. Tapping the selected tab does nothing; any
            // other tab plays the card swap sound and then reports the change.
            HomeTab.entries.forEach { tab ->
                val selected = tab == selectedTab
                Text(
                    tab.label,
                    modifier = Modifier.weight(1f).clip(CircleShape)
                        .background(if (selected) MuseColors.accentSoft else Color.Transparent)
                        .clickable { if (!selected) { CardSoundEffects.playCardSwap(); onTabChange(tab) } }
                        .padding(vertical = 10.dp),
                    color = if (selected) MuseColors.accentText else MuseColors.navIconInactive,
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            }
        }
    }
    // Passes the composable lambdas on as (Composer, Int) functions and maps page actions onto the
    // dialog states held here. Inspect, avatar and reset only set state, while the other actions
    // go straight to the caller. A null update becomes NO_UPDATE, and onRefresh serves as refresh,
    // sync-all and retry.
    @Suppress("UNCHECKED_CAST")
    restartAccountSwitcherScreen(
        accounts, tabBar as (Composer, Int) -> Unit, selectedTab, selectedFilter, telemetry, dailyActivity,
        warmAccounts, cookieAccounts, onFilterChange, onOpen, onOpenUpdateDialog,
        { setInspectingAccountId(inspectingAccountId, it.id) }, onRefresh, activeContent, onScanUsage,
        { acc, accent, icon, clear -> onUpdateAppearance(acc as MuseAccount, accent as String, icon as String, clear as Boolean) },
        onCloseWarmTab, { setAvatarEditingAccountId(avatarEditingAccountId, it.id) }, onToggleCardSound, onCheckUpdate,
        onToggleBackgroundMonitor, installedVersion, availableUpdate ?: NO_UPDATE, isCheckingUpdate, cardSoundEnabled,
        updateStatusMessage.orEmpty(), backgroundMonitorEnabled, warmAccounts.size, "", availableUpdate != null,
        accounts.isEmpty(), telemetry.isProbing, onRefresh, onAdd, onCloseAllWarmTabs, onRefresh,
        { setResettingAccount(resettingAccount, it) }, onSetAvatar, Modifier, 0, 0, 0, 0, 0, 0,
        currentComposer, 0,
    )

    // The info dialog. newLabel is remembered per account id, so opening another account starts
    // from that account's label.
    accounts.firstOrNull { it.id == inspectingAccountId.value }?.let { account ->
        var newLabel by remember(account.id) { mutableStateOf(account.label) }
        // Every exit path clears the id, which removes the dialog on the next composition.
        val close = { inspectingAccountId.value = "" }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = close) { Text("Tutup") } },
            containerColor = MuseColors.surfaceWhite,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Opening the account from its row closes this dialog first.
                    AccountRow(account, { close(); onOpen(it) }, onCloseWarmTab)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The pill builder returns content that runs with this FlowRow as its
                        // receiver scope.
                        AccountTokenPopupPills(account.id in warmAccounts, account.id in cookieAccounts, account)(this)
                    }
                    // AccountTokenPopupQuotaContent builds the quota content from usageQuota, and
                    // the trailing call composes it inside the card.
                    EditorialCard { AccountTokenPopupQuotaContent(account.usageQuota)() }
                    // Input past 32 characters is cut off; for example, a 40-character paste keeps
                    // only its first 32.
                    OutlinedTextField(value = newLabel, onValueChange = { newLabel = it.take(32) }, label = { Text("Nama kartu") }, singleLine = true)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Saves newLabel exactly as typed, without trimming, and leaves the dialog
                        // open.
                        TextButton(onClick = { onRename(account, newLabel) }) { Text("Simpan nama") }
                        TextButton(onClick = { onScanUsage(account) }) { Text("Sync kuota") }
                        // Closes the info dialog and hands the account to the reset confirmation,
                        // so only one of the two dialogs is shown.
                        TextButton(onClick = { close(); resettingAccount.value = account }) { Text("Reset sesi") }
                        // Closes the dialog, then deletes; no confirmation step is shown.
                        TextButton(onClick = { close(); onDelete(account) }) { Text("Hapus akun", color = MuseColors.statusDanger) }
                    }
                }
            },
        )
    }

    // The appearance dialog. Each chip reads its selection from the account itself, so it follows
    // the list once onUpdateAppearance has stored the change.
    accounts.firstOrNull { it.id == avatarEditingAccountId.value }?.let { account ->
        AlertDialog(
            onDismissRequest = { avatarEditingAccountId.value = "" },
            confirmButton = { TextButton(onClick = { avatarEditingAccountId.value = "" }) { Text("Selesai") } },
            title = { Text("Tampilan ${account.label}") },
            containerColor = MuseColors.surfaceWhite,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Changing the accent keeps the current icon and passes false as the last
                        // argument, as every chip here does.
                        AccentPreset.entries.forEach { preset ->
                            FilterChip(selected = preset.id == account.accentId, onClick = { onUpdateAppearance(account, preset.id, account.avatarIconId, false) }, label = { Text(preset.label) })
                        }
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Changing the icon keeps the current accent.
                        AvatarIconPreset.entries.forEach { preset ->
                            FilterChip(selected = preset.id == account.avatarIconId, onClick = { onUpdateAppearance(account, account.accentId, preset.id, false) }, label = { Text(preset.label) })
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        TextButton(onClick = { onSetAvatar(account) }) { Text("Pilih foto") }
                        // "Hapus foto" appears only while a photo path is set, and it is the only
                        // action that passes true as the last argument.
                        if (account.avatarPath != null) {
                            TextButton(onClick = { onUpdateAppearance(account, account.accentId, account.avatarIconId, true) }) { Text("Hapus foto") }
                        }
                    }
                }
            },
        )
    }

    // "Reset" clears the state before calling onReset, so the dialog is gone whatever the reset
    // does. "Batal" and dismissing only clear the state.
    resettingAccount.value?.let { account ->
        AlertDialog(
            onDismissRequest = { resettingAccount.value = null },
            confirmButton = { TextButton(onClick = { resettingAccount.value = null; onReset(account) }) { Text("Reset") } },
            dismissButton = { TextButton(onClick = { resettingAccount.value = null }) { Text("Batal") } },
            title = { Text("Reset sesi ${account.label}?") },
            text = { Text("Cookie dan data login akun ini dihapus dari perangkat.") },
            containerColor = MuseColors.surfaceWhite,
        )
    }

    // Shown only when the caller asks for it and an update exists. Dismissing goes through
    // onDismissUpdateDialog because the caller owns the flag.
    if (showUpdateDialog && availableUpdate != null) {
        // The body shows downloadError in place of the release notes, and the release title when
        // the notes are blank.
        AlertDialog(
            onDismissRequest = onDismissUpdateDialog,
            confirmButton = {
                Button(onClick = onStartUpdate, enabled = !isDownloadingUpdate) {
                    // One button both downloads and installs. A ready APK shows "Pasang", a
                    // running download shows its percent with the button disabled, and otherwise
                    // the label is "Unduh update".
                    Text(when { downloadedApkReady -> "Pasang"; isDownloadingUpdate -> "Mengunduh $downloadProgress%"; else -> "Unduh update" })
                }
            },
            dismissButton = { TextButton(onClick = onDismissUpdateDialog) { Text("Nanti") } },
            title = { Text("Multix v${availableUpdate.latestVersion}") },
            text = { Text(downloadError ?: availableUpdate.releaseNotes.ifBlank { availableUpdate.releaseTitle }) },
            containerColor = MuseColors.surfaceWhite,
        )
    }
}

/**
 * Setter behind the inspect callback passed to the pages; the two setters below do the same for
 * the avatar and reset states.
 */
internal fun setInspectingAccountId(state: MutableState<String>, accountId: String) { state.value = accountId }

internal fun setAvatarEditingAccountId(state: MutableState<String>, accountId: String) { state.value = accountId }

internal fun setResettingAccount(state: MutableState<MuseAccount?>, account: MuseAccount) { state.value = account }

/** Runs a composable body on the given composer, as the compiled call of that body would. */
@Suppress("UNCHECKED_CAST")
private fun composeWith(composer: Composer, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit)(composer, 0)
}

/** Forwards writes to [onSet]; the tab pages only ever write these holders. */
private class ForwardingState<T>(private val current: T, private val onSet: (T) -> Unit) : MutableState<T> {
    /**
     * Reads always return the value given at construction, never what was written. The real state
     * lives on the home screen and is reached through onSet.
     */
    override var value: T
        get() = current
        set(newValue) = onSet(newValue)
    override fun component1(): T = value
    /**
     * Destructuring yields the forwarding setter itself, so a (value, set) pair behaves like the
     * getter and setter above.
     */
    override fun component2(): (T) -> Unit = onSet
}

/**
 * Opens a restart group and composes the selected page above headerContent in a full-size column.
 * It then registers AccountSwitcherScreenRestart with every argument, so this scope can be
 * recomposed on its own.
 */
fun restartAccountSwitcherScreen(
    accounts: List<MuseAccount>,
    headerContent: (Composer, Int) -> Unit,
    tab: HomeTab,
    selectedFilter: AccountFilter,
    telemetry: HomeTelemetry,
    dailyActivity: List<DailyActivityPoint>,
    warmAccountIds: Set<String>,
    cookieAccountIds: Set<String>,
    onFilterSelected: (AccountFilter) -> Unit,
    onOpenAccount: (MuseAccount) -> Unit,
    onOpenUpdateDialog: () -> Unit,
    onInspectAccount: (MuseAccount) -> Unit,
    onRefreshTelemetry: () -> Unit,
    groupRoomContent: @Composable () -> Unit,
    onSyncAccountQuota: (MuseAccount) -> Unit,
    pageContent: (Any?, Any?, Any?, Any?) -> Unit,
    onCloseWarmTab: (MuseAccount) -> Unit,
    onEditAvatar: (MuseAccount) -> Unit,
    onToggleCardSound: (Boolean) -> Unit,
    onCheckUpdateClick: () -> Unit,
    onToggleBackgroundMonitor: (Boolean) -> Unit,
    installedVersion: String,
    availableUpdate: AppUpdateInfo,
    isCheckingUpdate: Boolean,
    cardSoundEnabled: Boolean,
    updateStatusMessage: String,
    backgroundMonitorEnabled: Boolean,
    warmCount: Int,
    profileLabel: String,
    showUpdateBadge: Boolean,
    showEmptyState: Boolean,
    isRefreshing: Boolean,
    onSyncAll: () -> Unit,
    onAddAccount: () -> Unit,
    onCloseAllWarmTabs: () -> Unit,
    onRetry: () -> Unit,
    onResetAccount: (MuseAccount) -> Unit,
    onAvatarChanged: (MuseAccount) -> Unit,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    changed2: Int,
    changed3: Int,
    default: Int,
    default1: Int,
    composer: Composer,
    @Suppress("UNUSED_PARAMETER") force: Int,
) {
    // The body below is composed on the composer returned here. The key is a fixed literal, so
    // every call opens the same group.
    val screen = composer.startRestartGroup(-1_186_504_107)
    // Each ForwardingState turns a page's write into a callback. A written id is looked up in
    // accounts and ignored when it is unknown or empty, and a null reset is ignored.
    @Suppress("UNCHECKED_CAST")
    val tabContent = AccountSwitcherScreenTabLambda(
        accounts, selectedFilter, telemetry, warmAccountIds, availableUpdate, onOpenUpdateDialog, onFilterSelected,
        onRefreshTelemetry, onOpenAccount, onAddAccount, dailyActivity, cookieAccountIds, onSyncAccountQuota,
        onCloseWarmTab, onCloseAllWarmTabs, groupRoomContent as (Composer, Int) -> Unit, installedVersion,
        isCheckingUpdate, updateStatusMessage, cardSoundEnabled, backgroundMonitorEnabled, onCheckUpdateClick,
        onToggleCardSound, onToggleBackgroundMonitor,
        ForwardingState("") { id -> accounts.firstOrNull { it.id == id }?.let(onInspectAccount) },
        ForwardingState("") { id -> accounts.firstOrNull { it.id == id }?.let(onEditAvatar) },
        ForwardingState<MuseAccount?>(null) { it?.let(onResetAccount) },
    )
    // Runs the page body on the group's composer rather than on an outer one.
    composeWith(screen) {
        Column(modifier.fillMaxSize().background(MuseColors.canvasBg)) {
            // The page takes all the height left over after the tab bar.
            Box(Modifier.weight(1f)) { tabContent(tab, currentComposer, 0) }
            // Drawn after the page box, so the tab bar sits at the bottom of the column.
            headerContent(currentComposer, 0)
        }
    }
    // endRestartGroup yields a scope only when this group must be able to restart. The restart
    // object registered there reruns this function with the same arguments.
    screen.endRestartGroup()?.updateScope(
        AccountSwitcherScreenRestart(
            accounts, headerContent, tab, selectedFilter, telemetry, dailyActivity, warmAccountIds, cookieAccountIds,
            onFilterSelected, onOpenAccount, onOpenUpdateDialog, onInspectAccount, onRefreshTelemetry, groupRoomContent,
            onSyncAccountQuota, pageContent, onCloseWarmTab, onEditAvatar, onToggleCardSound, onCheckUpdateClick,
            onToggleBackgroundMonitor, installedVersion, availableUpdate, isCheckingUpdate, cardSoundEnabled,
            updateStatusMessage, backgroundMonitorEnabled, warmCount, profileLabel, showUpdateBadge, showEmptyState,
            isRefreshing, onSyncAll, onAddAccount, onCloseAllWarmTabs, onRetry, onResetAccount, onAvatarChanged,
            modifier, changed, changed1, changed2, changed3, default, default1,
        )
    )
}
