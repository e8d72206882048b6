/*
 * Builds the main screen's Compose UI from state held on MainActivity and sends every user action
 * back to that activity or to its managers. On each composition it shows at most one blocking
 * dialog, then keeps a nearly invisible background WebView host under everything. It then picks
 * one of two screens. With no matching account it shows the account switcher, the add sheet and a
 * layered back handler. With an account it shows the WebView workspace, whose factory links that
 * account's WebView events to updates of its stored record.
 */
package com.evvitec.container

import android.content.Context
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.evvitec.container.ui.AccountSwitcherScreen
import com.evvitec.container.ui.AddAccountSheet
import com.evvitec.container.ui.CardSoundEffects
import com.evvitec.container.ui.HomeTab
import com.evvitec.container.ui.MuseColors
import com.evvitec.container.ui.WebViewWorkspaceScreen

/**
 * Holds no state of its own. Each read goes to the activity passed in, so recomposition follows
 * whatever observable state the activity exposes.
 */
internal class MainActivityContent(
    private val activity: MainActivity
) {
    /**
     * Called as content(), which runs the invoke operator. The account is looked up by id on every
     * composition, so a stale or deleted activeAccountId falls through to the home branch.
     */
    @Composable
    operator fun invoke() {
        val account = activity.accounts.firstOrNull { it.id == activity.activeAccountId }

        // Keyed on both the active account id and the home tab. A change to either cancels the
        // running effect and starts handleMainActivityLaunchedEffect again. A recomposition that
        // changes neither does not rerun it.
        LaunchedEffect(activity.activeAccountId, activity.selectedHomeTab) {
            activity.handleMainActivityLaunchedEffect()
        }

        // The if/else chain sets the dialog priority: theme chooser, then vpnPeringatan, then
        // popupKind 1, then popupKind 2, so only one dialog shows at a time. The theme dialog's
        // empty onDismissRequest means tapping outside or pressing back leaves it open, and only
        // its confirm button can close it.
        if (activity.showThemeChooser) {
            AlertDialog(
                onDismissRequest = {},
                confirmButton = { themeChooserConfirm(activity) },
                title = { Text("Pilih tema tampilan") },
                text = {
                    Text(
                        text = "Pilih tema yang dipakai untuk aplikasi ini. Pilihanmu akan diingat untuk pembuka aplikasi berikutnya.",
                        fontSize = 13.sp,
                        lineHeight = 19.sp
                    )
                },
                containerColor = MuseColors.surfaceWhite,
                titleContentColor = MuseColors.textPrimary,
                textContentColor = MuseColors.textSecondary
            )
        } else if (activity.vpnPeringatan != null) {
            // VPN warning; can be dismissed.
            AlertDialog(
                onDismissRequest = { activity.vpnPeringatan = null },
                confirmButton = { vpnWarningConfirm(activity) },
                title = { Text("VPN terdeteksi") },
                text = { vpnWarningText(activity) },
                containerColor = MuseColors.surfaceWhite,
                titleContentColor = MuseColors.textPrimary,
                textContentColor = MuseColors.textSecondary
            )
        } else if (activity.popupKind == 1 && activity.activeAccountId == null) {
            // True only when all three join flags are set. For example, Telegram and group clicked
            // but not WA gives false. The value goes to the confirm button, and the dialog has no
            // dismiss action, so that button is the only way out.
            val semuaDiklik = (activity.joinKlikTelegram && activity.joinKlikGrup) &&
                activity.joinKlikWa
            AlertDialog(
                onDismissRequest = {},
                confirmButton = { popupOneConfirm(activity, semuaDiklik) },
                title = { Text("Siapkan akun Muse") },
                text = {
                    Text(
                        text = "Daftar akun Muse melalui link referral yang tersedia atau pakai register biasa dari muse.ai. Untuk main grup, buat beberapa akun sekaligus lalu muat semuanya sekali jalan. Kamu belum bisa kembali tanpa membuat akun.",
                        fontSize = 13.sp,
                        lineHeight = 19.sp
                    )
                },
                containerColor = MuseColors.surfaceWhite,
                titleContentColor = MuseColors.textPrimary,
                textContentColor = MuseColors.textSecondary
            )
        } else if (activity.popupKind == 2 && activity.activeAccountId == null) {
            // Unlike popup 1, this dialog can be dismissed, and dismissing it calls tutupPopup
            // with 3. Both popups need activeAccountId to be null, so opening an account hides
            // them.
            AlertDialog(
                onDismissRequest = { activity.tutupPopup(3) },
                confirmButton = { popupTwoConfirm(activity) },
                title = { Text("Join komunitas Contoh") },
                text = {
                    Text(
                        text = "Grup diskusi utama, grup Muse, dan channel Telegram sebagai pembaruan resmi. Bergabung untuk update dan bantuan.",
                        fontSize = 13.sp,
                        lineHeight = 19.sp
                    )
                },
                containerColor = MuseColors.surfaceWhite,
                titleContentColor = MuseColors.textPrimary,
                textContentColor = MuseColors.textSecondary
            )
        }

        // The AndroidView is the first child of the Box, so it is drawn beneath the switcher or
        // the workspace.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The factory returns the activity's existing backgroundWebViewHost rather than a new
            // view. This keeps that host in the view tree, full size but drawn at 1% opacity, as
            // the target for attachToBackgroundHost below.
            AndroidView(
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(0.01f),
                factory = { activity.backgroundWebViewHost }
            )

            // Null both when no account is active and when the active id matches no stored
            // account.
            if (account == null) {
                // Registered only on the home branch, so the workspace screen handles its own back
                // presses. Each press takes only the first branch that matches, closing the
                // innermost open layer before moving outward.
                BackHandler {
                    // The add sheet is drawn above the switcher, so it closes first.
                    if (activity.showAddSheet) {
                        activity.showAddSheet = false
                    } else if (activity.selectedHomeTab == HomeTab.GROUP_ROOM && activity.groupRoom.replyingTo != null) {
                        // In the group room, a pending reply target is cleared before an open
                        // mention query, and both come before leaving the tab.
                        activity.groupRoom.clearReplyTarget()
                    } else if (
                        activity.selectedHomeTab == HomeTab.GROUP_ROOM &&
                        activity.groupRoom.activeMentionQuery() != null
                    ) {
                        activity.groupRoom.dismissMentionQuery()
                    } else if (activity.selectedHomeTab != HomeTab.ACCOUNTS) {
                        // Any tab other than ACCOUNTS goes back to ACCOUNTS instead of leaving the
                        // app.
                        activity.selectedHomeTab = HomeTab.ACCOUNTS
                    } else if (activity.groupRoom.activeDispatchAccountIds.isNotEmpty()) {
                        // While any group dispatch is active, back never asks for a second press.
                        // It shows a notice and moves the task to the background at once.
                        Toast.makeText(
                            activity,
                            "Berjalan di latar agar balasan Muse tetap masuk",
                            Toast.LENGTH_SHORT
                        ).show()
                        // Moves the whole task behind other apps without finishing the activity,
                        // so state and WebViews stay in memory.
                        activity.moveTaskToBack(true)
                    } else {
                        // elapsedRealtime counts from boot and ignores wall-clock changes, so a
                        // clock adjustment cannot break the double-press window.
                        val now = SystemClock.elapsedRealtime()
                        // Example: a press at 10,000 ms stores that time. A second press at 11,500
                        // ms is 1,500 ms later, within 2,000, so the task goes to the background.
                        // A press at 12,500 ms would be 2,500 ms later, which shows the toast
                        // again and restarts the window from 12,500.
                        if (now - activity.lastHomeBackPressedMs <= 2_000L) {
                            activity.moveTaskToBack(true)
                        } else {
                            // Only the first press of a pair is recorded. A successful second
                            // press leaves the timestamp as it is.
                            activity.lastHomeBackPressedMs = now
                            Toast.makeText(
                                activity,
                                "Tekan kembali sekali lagi untuk keluar",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }

                // Gets the account list, telemetry, warm and cookie sets, and update state as
                // plain values. Every lambda writes back to the activity, so the switcher holds no
                // copy of this state.
                AccountSwitcherScreen(
                    accounts = activity.accounts,
                    activeContent = {
                        groupRoomTabContent(activity)
                    },
                    selectedTab = activity.selectedHomeTab,
                    selectedFilter = activity.selectedFilter,
                    telemetry = activity.telemetry,
                    dailyActivity = activity.dailyActivity,
                    warmAccounts = activity.warmAccountIds,
                    cookieAccounts = activity.cookieAccountIds,
                    onTabChange = { activity.selectedHomeTab = it },
                    onFilterChange = { activity.selectedFilter = it },
                    onRefresh = { activity.refreshTelemetry(true, true) },
                    onOpen = { activity.openAccount(it) },
                    onAdd = { activity.showAddSheet = true },
                    onRename = { acc, label ->
                        activity.renameAccount(acc, label)
                    },
                    onSetAvatar = { acc ->
                        activity.pendingAvatarAccountId = acc.id
                        activity.avatarPickerLauncher.launch("image/*")
                    },
                    onUpdateAppearance = { acc, accentKey, iconKey, clearAvatar ->
                        if (clearAvatar) activity.accountRepository.deleteAvatarImage(acc.avatarPath)
                        activity.updateAccountField(acc.id) { stored ->
                            stored.copy(
                                accentId = accentKey,
                                avatarPath = if (clearAvatar) null else stored.avatarPath,
                                avatarIconId = iconKey
                            )
                        }
                    },
                    onReset = { activity.resetAccountSession(it) },
                    onDelete = { activity.deleteAccount(it) },
                    onCloseWarmTab = { activity.closeWarmTab(it) },
                    onCloseAllWarmTabs = { activity.closeAllWarmTabs() },
                    onScanUsage = { acc ->
                        val scanned = activity.webViewManager.syncAccountUsageById(acc.id)
                        if (!scanned) activity.openAccount(acc)
                    },
                    installedVersion = activity.installedVersion,
                    availableUpdate = activity.availableUpdate,
                    showUpdateDialog = activity.showUpdateDialog,
                    isCheckingUpdate = activity.isCheckingUpdate,
                    updateStatusMessage = activity.updateStatusMessage,
                    isDownloadingUpdate = activity.isDownloadingUpdate,
                    downloadProgress = activity.downloadProgress,
                    downloadError = activity.downloadError,
                    downloadedApkReady = activity.downloadedApkFile?.exists() == true,
                    cardSoundEnabled = activity.cardSoundEnabled,
                    backgroundMonitorEnabled = activity.backgroundMonitorEnabled,
                    onCheckUpdate = { activity.checkForAppUpdate(manual = true) },
                    onOpenUpdateDialog = { activity.showUpdateDialog = true },
                    onDismissUpdateDialog = { if (!activity.isDownloadingUpdate) activity.showUpdateDialog = false },
                    onStartUpdate = { activity.startOrInstallUpdate() },
                    onToggleCardSound = { enabled ->
                        activity.cardSoundEnabled = enabled
                        CardSoundEffects.enabled = enabled
                        activity.getSharedPreferences("muse_app_prefs", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("card_sound_enabled", enabled)
                            .apply()
                    },
                    onToggleBackgroundMonitor = { enabled ->
                        activity.backgroundMonitorEnabled = enabled
                        activity.getSharedPreferences("muse_app_prefs", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("bg_monitor_enabled", enabled)
                            .apply()
                        // When off, pause the background WebViews; when on,
                        // resume all warm ones.
                        if (!enabled) {
                            // Passes the active id along with the pause request. The home branch
                            // runs when account is null, which is usually when that id is null
                            // too.
                            activity.webViewManager.pauseOtherWebViews(activity.activeAccountId)
                        } else {
                            // Turning monitoring back on resumes the warm WebViews rather than
                            // only the active one.
                            activity.webViewManager.resumeAllWarmWebViews()
                        }
                    }
                )

                if (activity.showAddSheet) {
                    // Recomputed from the current account list on each recomposition while the
                    // sheet is open. The sheet is hidden before createAndOpenAccount runs, so the
                    // home branch does not show it again afterwards.
                    val suggested = activity.accountRepository.nextSuggestedLabel(activity.accounts)
                    AddAccountSheet(
                        suggestedLabel = suggested,
                        onDismiss = { activity.showAddSheet = false },
                        onCreateAndOpen = { label, accentKey, iconKey ->
                            activity.showAddSheet = false
                            activity.createAndOpenAccount(label, accentKey, iconKey)
                        }
                    )
                }
            } else {
                // The factory first registers this account's event callbacks and only then gets or
                // creates the WebView, so events raised during creation already have a handler.
                // Each callback captures acc.id, so updates go to the account the WebView belongs
                // to, even if another account is active by then.
                WebViewWorkspaceScreen(
                    activeAccount = account,
                    allAccounts = activity.accounts,
                    renderEpoch = activity.webViewRenderEpoch,
                    webViewFactory = { context, acc, onProgressChanged ->
                        activity.webViewManager.setAccountEventCallbacks(
                            accountId = acc.id,
                            onIdentityDetected = { name -> activity.updateAccountField(acc.id) { it.copy(detectedName = name) } },
                            onSessionStatus = { vmState, vmName, expired ->
                                activity.updateAccountField(acc.id) {
                                    // A null vmState or vmName keeps the stored value, while
                                    // expired is always overwritten. For example, (null, "vm-a",
                                    // false) keeps the old vmState, sets vmName to "vm-a" and
                                    // clears expired.
                                    it.copy(
                                        vmState = vmState ?: it.vmState,
                                        vmName = vmName ?: it.vmName,
                                        sessionExpired = expired
                                    )
                                }
                            },
                            onIncomingMessage = { preview ->
                                // Count an unread reply for accounts that are neither
                                // in the foreground nor dispatching from the group room.
                                val activeTabNonHomeNow =
                                    activity.activeAccountId == acc.id
                                if (!activeTabNonHomeNow &&
                                    !activity.groupRoom.isDispatchingAccount(acc.id)
                                ) {
                                    // The count is read from the stored record inside the update,
                                    // not from the captured acc, so two replies in a row take it
                                    // from 2 to 4 rather than both writing 3.
                                    activity.updateAccountField(acc.id) {
                                        it.copy(unreadCount = it.unreadCount + 1)
                                    }
                                    MuseNotificationHelper.showIncomingMessage(activity, acc.id, acc.label, preview)
                                }
                            },
                            onApprovalsUpdated = { count ->
                                activity.updateAccountField(acc.id) { it.copy(pendingApprovalsCount = count) }
                                if (count > 0 && activity.activeAccountId != acc.id) MuseNotificationHelper.showApprovalAlert(activity, acc.id, acc.label, count)
                            },
                            onScheduledTasksUpdated = { tasks ->
                                activity.updateAccountField(acc.id) { it.copy(scheduledTasks = tasks) }
                            }
                        )
                        activity.webViewManager.getOrCreateWebView(
                            context = context,
                            account = acc,
                            onProgressChanged = onProgressChanged,
                            onUsageCaptured = { quota, isManual ->
                                activity.handleUsageCaptured(acc.id, quota, isManual)
                            },
                            onUsageSyncFailed = {
                                Toast.makeText(
                                    activity,
                                    "Pastikan akun sudah login di muse.ai untuk sync kuota.",
                                    Toast.LENGTH_SHORT
                                ).show()
                            },
                            onRendererGone = {
                                activity.warmAccountIds = activity.webViewManager.getWarmAccountIds()
                                if (activity.activeAccountId == acc.id) {
                                    // Only a lifecycle change on the shown account bumps the
                                    // epoch, which goes to WebViewWorkspaceScreen as renderEpoch.
                                    // Changes on background accounts only refresh the warm set.
                                    activity.webViewRenderEpoch += 1
                                }
                            },
                            onShowFileChooser = activity.launchFileChooserRef()
                        ).also {
                            // Copies the manager's warm set right after the get-or-create call, so
                            // the switcher's warm markers match the set as it stands once this
                            // account's WebView is returned.
                            activity.warmAccountIds = activity.webViewManager.getWarmAccountIds()
                        }
                    },
                    onBackToAccounts = { activity.returnToHome() },
                    onSwitchAccount = { activity.openAccount(it) },
                    onSyncUsage = { activity.webViewManager.scanUsageNow(it) },
                    onWebAction = { testId ->
                        activity.webViewManager.triggerWebAction(account.id, testId)
                    },
                    onWebViewDetached = { accountId ->
                        // Background monitoring is a setting: attach the detached
                        // WebView to the hidden host only when it is on; otherwise
                        // pause the background WebViews.
                        if (activity.backgroundMonitorEnabled) {
                            // Attaches only the detached account given by the workspace, using the
                            // same host instance that the AndroidView above keeps in the tree. A
                            // view rebuilt for the account still shown (renderEpoch) stays here.
                            if (accountId != activity.activeAccountId) {
                                activity.webViewManager.attachToBackgroundHost(accountId, activity.backgroundWebViewHost)
                            }
                        } else {
                            // When monitoring is off, the detached WebView is not attached; the
                            // pause call gets the current active id instead.
                            activity.webViewManager.pauseOtherWebViews(activity.activeAccountId)
                        }
                    }
                )
            }
        }
    }
}
