/*
 * The tab pages of the home screen in their composer-taking form, as AccountSwitcherScreenTabLambda
 * calls them: each opens a restart group, composes its body and registers the matching
 * restart class as the scope that recomposes it. Also the small pill and quota bar
 * used by the account token popup.
 */
package com.evvitec.container.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evvitec.container.AppUpdateInfo
import com.evvitec.container.VpnGate

/**
 * Calls a composable body with this composer and 0 as its Int argument. The pages below use it to
 * compose either inside their own restart group or, for MonitorPage and SettingsPage, directly on
 * the caller's composer.
 */
@Suppress("UNCHECKED_CAST")
private fun composeWith(composer: Composer, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit)(composer, 0)
}

/** Filter ALL keeps every account; ACTIVE and NEW keep the accounts with that status. */
internal fun filterAccounts(accounts: List<MuseAccount>, filter: AccountFilter): List<MuseAccount> = when (filter) {
    // Returns the same list object, not a copy.
    AccountFilter.ALL -> accounts
    // Accounts with any status other than ACTIVE or NEW appear only under ALL.
    AccountFilter.ACTIVE -> accounts.filter { it.status == AccountStatus.ACTIVE }
    AccountFilter.NEW -> accounts.filter { it.status == AccountStatus.NEW }
}

/**
 * Builds the accounts list inside its own restart group and registers AccountsPageRestart with all
 * its arguments, so restartAccountsPage can recompose it alone.
 */
fun AccountsPage(
    accounts: List<MuseAccount>,
    selectedFilter: AccountFilter,
    telemetry: HomeTelemetry,
    warmAccountIds: Set<String>,
    availableUpdate: AppUpdateInfo,
    onOpenUpdateDialog: () -> Unit,
    onFilterSelected: (AccountFilter) -> Unit,
    onRefreshTelemetry: () -> Unit,
    onInspectAccount: (MuseAccount) -> Unit,
    onOpenAccount: (MuseAccount) -> Unit,
    onAddAccountClick: () -> Unit,
    onEditAvatar: (MuseAccount) -> Unit,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    // The fixed key ties this group to the same slot on each call.
    val page = composer.startRestartGroup(1_441_973_281)
    composeWith(page) {
        // Filtering runs on every composition. Only the cards use the filtered list; the header
        // still gets every account.
        val shown = filterAccounts(accounts, selectedFilter)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Builds the header item from the full list and runs it with invoke inside the item.
            item(key = "accounts_header") { with(AccountsPageItem(telemetry, accounts, onRefreshTelemetry, onAddAccountClick)) { invoke() } }
            // A blank latestVersion, as in the NO_UPDATE value from the home screen, leaves the
            // banner out.
            if (availableUpdate.latestVersion.isNotBlank()) {
                item(key = "update_banner") {
                    EditorialCard(Modifier.padding(horizontal = 18.dp).fillMaxWidth(), containerColor = MuseColors.accentSoft, onClick = onOpenUpdateDialog) {
                        // The banner text repeats the version that the click opens in the update
                        // dialog.
                        Text("Update Multix v${availableUpdate.latestVersion} tersedia", Modifier.padding(14.dp), color = MuseColors.accentText)
                    }
                }
            }
            item(key = "filters") {
                Row(Modifier.padding(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per AccountFilter entry. A chip's selection follows selectedFilter,
                    // so a tap shows only after the caller updates it.
                    AccountFilter.entries.forEach { filter ->
                        FilterChip(selected = filter == selectedFilter, onClick = { onFilterSelected(filter) }, label = { Text(filter.label) })
                    }
                }
            }
            // The hint shows when the current filter leaves nothing, while the header and chips
            // stay visible.
            if (shown.isEmpty()) {
                item(key = "empty") { Text("Belum ada akun di sini. Tekan + untuk menambah akun Muse.", Modifier.padding(horizontal = 18.dp), color = MuseColors.textSecondary) }
            }
            // Keys come from account ids through ItemKeyLambda over shown. LazyColumn requires
            // keys to be unique, so two accounts with the same id in shown would fail.
            items(
                count = shown.size,
                key = ItemKeyLambda({ (it as MuseAccount).id }, shown),
                contentType = ItemContentTypeLambda(DefaultContentType, shown),
            ) { index ->
                val account = shown[index]
                // Tapping the card opens the account.
                EditorialCard(Modifier.padding(horizontal = 18.dp).fillMaxWidth(), onClick = { onOpenAccount(account) }) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The avatar has its own click, which goes to the appearance editor
                        // instead of opening the account.
                        AccountAvatar(account, 46.dp, account.id in warmAccountIds, Modifier.clip(CircleShape).clickable { onEditAvatar(account) })
                        Column(Modifier.weight(1f)) {
                            Text(account.label, color = MuseColors.textPrimary, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Joins the parts that are not null with " • "; for example, a null
                            // detectedName leaves just the status and the last-opened text.
                            Text(
                                listOfNotNull(account.detectedName, account.status.label, account.lastOpenedText).joinToString(" • "),
                                color = MuseColors.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The unread pill appears only for a positive count.
                        if (account.unreadCount > 0) CompactPillTag("${account.unreadCount}", MuseColors.statusDangerBg, MuseColors.statusDangerText)
                        // "Info" goes to onInspectAccount, which on the home screen reaches the
                        // info dialog through ForwardingState.
                        TextButton(onClick = { onInspectAccount(account) }) { Text("Info") }
                    }
                }
            }
        }
    }
    // Registers the restart object so later invalidations rerun this page with the same arguments.
    page.endRestartGroup()?.updateScope(
        AccountsPageRestart(
            accounts, selectedFilter, telemetry, warmAccountIds, availableUpdate, onOpenUpdateDialog, onFilterSelected,
            onRefreshTelemetry, onInspectAccount, onOpenAccount, onAddAccountClick, onEditAvatar, changed, default,
        )
    )
}

/**
 * Restart entry point: calls AccountsPage again on the given composer with 1 ORed into changed.
 */
fun restartAccountsPage(
    accounts: List<MuseAccount>,
    selectedFilter: AccountFilter,
    telemetry: HomeTelemetry,
    warmAccountIds: Set<String>,
    availableUpdate: AppUpdateInfo,
    onOpenUpdateDialog: () -> Unit,
    onFilterSelected: (AccountFilter) -> Unit,
    onRefreshTelemetry: () -> Unit,
    onInspectAccount: (MuseAccount) -> Unit,
    onOpenAccount: (MuseAccount) -> Unit,
    onAddAccountClick: () -> Unit,
    onEditAvatar: (MuseAccount) -> Unit,
    changed: Int,
    default: Int,
    composer: Composer,
    @Suppress("UNUSED_PARAMETER") force: Int,
) = AccountsPage(
    accounts, selectedFilter, telemetry, warmAccountIds, availableUpdate, onOpenUpdateDialog, onFilterSelected,
    onRefreshTelemetry, onInspectAccount, onOpenAccount, onAddAccountClick, onEditAvatar, composer, changed or 1, default,
)

/** The monitor page as the tab lambda calls it; a null modifier means the default one. */
fun MonitorPage(
    accounts: List<MuseAccount>,
    telemetry: HomeTelemetry,
    dailyActivity: List<DailyActivityPoint>,
    warmAccountIds: Set<String>,
    cookieAccountIds: Set<String>,
    onRefreshTelemetry: () -> Unit,
    onAddAccountClick: () -> Unit,
    onOpenAccount: (MuseAccount) -> Unit,
    onSyncAccountQuota: (MuseAccount) -> Unit,
    onCloseWarmTab: (MuseAccount) -> Unit,
    onCloseAllWarmTabs: () -> Unit,
    onResetSession: (MuseAccount) -> Unit,
    modifier: Modifier?,
    composer: Composer,
    @Suppress("UNUSED_PARAMETER") changed: Int,
    @Suppress("UNUSED_PARAMETER") changed1: Int,
    @Suppress("UNUSED_PARAMETER") default: Int,
) = composeWith(composer) {
    // Delegates to the MonitorPage overload that takes a Modifier, using Modifier when none was
    // passed. The change and default ints are not forwarded.
    MonitorPage(
        accounts, telemetry, dailyActivity, warmAccountIds, cookieAccountIds, onRefreshTelemetry, onAddAccountClick,
        onOpenAccount, onSyncAccountQuota, onCloseWarmTab, onCloseAllWarmTabs, onResetSession, modifier ?: Modifier,
    )
}

/**
 * Unlike AccountsPage, this page opens no restart group of its own; its body composes straight on
 * the caller's composer.
 */
fun SettingsPage(
    installedVersion: String,
    availableUpdate: AppUpdateInfo,
    isCheckingUpdate: Boolean,
    updateStatusMessage: String,
    cardSoundEnabled: Boolean,
    backgroundMonitorEnabled: Boolean,
    warmCount: Int,
    profileStorageBytes: Long,
    onCheckUpdateClick: () -> Unit,
    onOpenUpdateDialog: () -> Unit,
    onToggleCardSound: (Boolean) -> Unit,
    onToggleBackgroundMonitor: (Boolean) -> Unit,
    onCloseAllWarmTabs: () -> Unit,
    modifier: Modifier?,
    composer: Composer,
    @Suppress("UNUSED_PARAMETER") changed: Int,
    @Suppress("UNUSED_PARAMETER") changed1: Int,
    @Suppress("UNUSED_PARAMETER") default: Int,
) = composeWith(composer) {
    // The Context is read once per composition and shared by the prefs, the VPN checks and the
    // proxy item.
    val context = LocalContext.current
    // muse_app_prefs is fetched once for each time this page enters composition.
    val prefs = remember { context.getSharedPreferences("muse_app_prefs", Context.MODE_PRIVATE) }
    // Starts from a one-off VpnGate check; watchVpnStatus then gets the state object to keep it
    // current.
    val vpnStatus = remember { mutableStateOf(if (VpnGate.vpnAktif(context)) "VPN terdeteksi nyala" else "VPN belum terdeteksi nyala") }
    // Starts from the saved "wajib_vpn" switch, false until it has been turned on.
    val wajibVpn = remember { mutableStateOf(VpnGate.wajibVpn(context)) }
    // Keyed on Unit, the watcher starts once when the page appears and is cancelled when the page
    // leaves composition.
    LaunchedEffect(Unit) { watchVpnStatus(context, vpnStatus) }
    LazyColumn((modifier ?: Modifier).fillMaxSize(), contentPadding = PaddingValues(top = 18.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item(key = "update") {
            // UpdateCard runs on the current composer with 0 for changed and sets up its own
            // restart group.
            UpdateCard(installedVersion, availableUpdate, isCheckingUpdate, warmCount, updateStatusMessage, cardSoundEnabled, onCheckUpdateClick, onOpenUpdateDialog, currentComposer, 0)
        }
        item(key = "app") {
            EditorialCard(Modifier.padding(horizontal = 18.dp).fillMaxWidth()) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Passes 15 as totalDots and 5 as dotsPerRow, with the warm tab count as the
                    // filled dots.
                    MetricContent(warmCount, 15, 5, profileStorageBytes, Modifier, currentComposer, 0, 0)
                    // The close-all button shows only while at least one tab is warm.
                    if (warmCount > 0) TextButton(onClick = onCloseAllWarmTabs) { Text("Tutup semua tab", color = MuseColors.statusDanger) }
                    SettingSwitch("Suara kartu", cardSoundEnabled, onToggleCardSound)
                    SettingSwitch("Pantau akun di latar", backgroundMonitorEnabled, onToggleBackgroundMonitor)
                }
            }
        }
        // The VPN card gets the status and wajibVpn states plus prefs, so it can change both. The
        // builder is invoked with no arguments.
        item(key = "vpn") { EditorialCard(Modifier.padding(horizontal = 18.dp).fillMaxWidth()) { SettingsPageSwitches(vpnStatus, prefs, context, wajibVpn)() } }
        // The proxy item builder runs with this LazyItemScope as its receiver.
        item(key = "proxy") { SettingsPageItem(context)(this) }
    }
}

/**
 * Stateless: checked comes from the caller, so a toggle changes nothing on screen until the caller
 * recomposes with the new value.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = MuseColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * The update card in its own restart group, which registers UpdateCardRestart at the end.
 */
fun UpdateCard(
    installedVersion: String,
    availableUpdate: AppUpdateInfo,
    isCheckingUpdate: Boolean,
    warmCount: Int,
    updateStatusMessage: String,
    cardSoundEnabled: Boolean,
    onCheckUpdateClick: () -> Unit,
    onOpenUpdateDialog: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    // Fixed key for the card's group, matching it to the same slot on each call.
    val card = composer.startRestartGroup(-2_024_614_011)
    composeWith(card) {
        EditorialCard(Modifier.padding(horizontal = 18.dp).fillMaxWidth()) {
            Column {
                // A blank status message becomes null, and a blank latestVersion (as in NO_UPDATE)
                // passes no update, so the content receives null rather than empty values.
                SettingsPageContent(LocalContext.current, installedVersion, updateStatusMessage.ifBlank { null }, availableUpdate.takeIf { it.latestVersion.isNotBlank() })
                Row(Modifier.padding(horizontal = 10.dp)) {
                    // Disabled while a check is running, so this button cannot start overlapping
                    // checks.
                    TextButton(onClick = onCheckUpdateClick, enabled = !isCheckingUpdate) { Text("Update otomatis") }
                    // The view button needs a real version, the same test the accounts banner
                    // uses.
                    if (availableUpdate.latestVersion.isNotBlank()) TextButton(onClick = onOpenUpdateDialog) { Text("Lihat v${availableUpdate.latestVersion}") }
                }
            }
        }
    }
    // Stored with every argument, so a restart rebuilds the card exactly as it was last called.
    card.endRestartGroup()?.updateScope(
        UpdateCardRestart(installedVersion, availableUpdate, isCheckingUpdate, warmCount, updateStatusMessage, cardSoundEnabled, onCheckUpdateClick, onOpenUpdateDialog, changed)
    )
}

/**
 * Restart entry point: calls UpdateCard again with 1 ORed into changed.
 */
fun restartUpdateCard(
    installedVersion: String,
    availableUpdate: AppUpdateInfo,
    isCheckingUpdate: Boolean,
    warmCount: Int,
    updateStatusMessage: String,
    cardSoundEnabled: Boolean,
    onCheckUpdateClick: () -> Unit,
    onOpenUpdateDialog: () -> Unit,
    changed: Int,
    composer: Composer,
    @Suppress("UNUSED_PARAMETER") force: Int,
) = UpdateCard(installedVersion, availableUpdate, isCheckingUpdate, warmCount, updateStatusMessage, cardSoundEnabled, onCheckUpdateClick, onOpenUpdateDialog, composer, changed or 1)

/** A dot gauge of [filledDots] warm tabs beside the profile storage size. */
fun MetricContent(
    filledDots: Int,
    totalDots: Int,
    dotsPerRow: Int,
    storageBytes: Long,
    modifier: Modifier,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    // Same restart-group pattern, here for the warm tab gauge.
    val metric = composer.startRestartGroup(-1_530_116_373)
    composeWith(metric) {
        Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // DotMatrixIndicator gets the fill count, the total and the row length as given.
            DotMatrixIndicator(filledDots, totalDots, dotsPerRow)
            Column {
                // Shows filledDots, which SettingsPage passes as the warm tab count.
                Text("$filledDots tab RAM aktif", color = MuseColors.textPrimary, style = MaterialTheme.typography.titleSmall)
                // The storage size comes from the caller; SettingsPage forwards
                // profileStorageBytes unchanged.
                Text("Profil: ${formatBytes(storageBytes)}", color = MuseColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    // Registers MetricContentRestart with the arguments, the modifier included.
    metric.endRestartGroup()?.updateScope(MetricContentRestart(filledDots, totalDots, dotsPerRow, storageBytes, modifier, changed, default))
}

/**
 * Restart entry point: reruns MetricContent with 1 ORed into changed.
 */
fun restartMetricContent(
    filledDots: Int,
    totalDots: Int,
    dotsPerRow: Int,
    storageBytes: Long,
    modifier: Modifier,
    changed: Int,
    default: Int,
    composer: Composer,
    @Suppress("UNUSED_PARAMETER") force: Int,
) = MetricContent(filledDots, totalDots, dotsPerRow, storageBytes, modifier, composer, changed or 1, default)

/**
 * A rounded pill sized to its text, kept on one line; AccountsPage uses it for the unread count.
 */
@Composable
internal fun CompactPillTag(text: String, background: Color, content: Color) {
    Surface(shape = CircleShape, color = background) {
        Text(text, Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = content, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold), maxLines = 1)
    }
}

/** A labelled bar filled to [usedPercent], clamped to 0..100. */
@Composable
internal fun PopupQuotaBar(label: String, value: String, footer: String, usedPercent: Int, color: Color) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The label sits at the left and the value at the right, above the bar.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, color = MuseColors.textSecondary, style = MaterialTheme.typography.labelMedium)
            Text(value, color = MuseColors.textPrimary, style = MaterialTheme.typography.labelMedium)
        }
        // The 6 dp track is always full width; only the inner box reflects usedPercent.
        Box(Modifier.fillMaxWidth().height(6.dp).clip(CircleShape).background(MuseColors.surfaceSoft)) {
            // The width fraction is the clamped percent over 100; for example, 37 fills 0.37 of
            // the bar, 140 fills all of it and -5 leaves it empty.
            Box(Modifier.fillMaxWidth(usedPercent.coerceIn(0, 100) / 100f).fillMaxHeight().clip(CircleShape).background(color))
        }
        // The footer line is left out when empty, which removes its space too.
        if (footer.isNotEmpty()) Text(footer, color = MuseColors.textMuted, style = MaterialTheme.typography.labelSmall)
    }
}
