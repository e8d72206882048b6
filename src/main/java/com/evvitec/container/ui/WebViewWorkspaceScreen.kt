/*
 * Hosts one account's web workspace: a toolbar, then a load-progress line, then a WebView that
 * fills the rest of the screen. The caller supplies `webViewFactory`, which builds the WebView and
 * receives a progress callback; that callback writes `loadProgress`, which drives the progress
 * bar. The created WebView is mirrored into `currentWebView` so that system back, the sync button
 * and the reload button can reach it. A change of account id or `renderEpoch` throws the view away
 * and builds a new one, reporting the old account id through `onWebViewDetached`. All caller
 * callbacks are read through `rememberUpdatedState`, so handlers created earlier still call the
 * latest lambdas.
 */
package com.evvitec.container.ui

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.evvitec.container.MuseWebViewManager
import kotlin.math.max
import kotlin.math.min

/**
 * `webViewFactory` gets the Android context, the account and a progress sink taking 0–100.
 * `renderEpoch` only matters as a recreation key: changing it rebuilds the WebView for the same
 * account. `onWebViewDetached` defaults to a no-op and receives the account id, not the view.
 */
@Composable
fun WebViewWorkspaceScreen(
    activeAccount: MuseAccount,
    allAccounts: List<MuseAccount>,
    renderEpoch: Int,
    webViewFactory: (Context, MuseAccount, (Int) -> Unit) -> WebView,
    onBackToAccounts: () -> Unit,
    onSwitchAccount: (MuseAccount) -> Unit,
    onSyncUsage: (WebView) -> Unit,
    onWebAction: (String) -> Unit,
    onWebViewDetached: (String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // This state is keyed on the account id, so switching accounts resets it to 0 and hides the
    // bar until the new WebView reports progress.
    var loadProgress by remember(activeAccount.id) { mutableIntStateOf(0) }
    // Mirror WebView ref into Compose state for BackHandler to read
    // without calling factory again
    var currentWebView by remember(activeAccount.id) {
        // This stays null until the factory has run. While it is null, the Info and Refresh
        // buttons do nothing and back goes straight to the account list.
        mutableStateOf<WebView?>(null)
    }
    // Both menus are keyed on the account id, so a menu left open closes by itself after a switch.
    var switcherMenuExpanded by remember(activeAccount.id) { mutableStateOf(false) }
    var moreMenuExpanded by remember(activeAccount.id) { mutableStateOf(false) }

    // rememberUpdatedState keeps lambdas stable for BackHandler without
    // re-subscribing on every recomposition
    val currentOnBackToAccounts by rememberUpdatedState(onBackToAccounts)
    val currentOnSwitchAccount by rememberUpdatedState(onSwitchAccount)
    val currentOnSyncUsage by rememberUpdatedState(onSyncUsage)
    val currentOnWebAction by rememberUpdatedState(onWebAction)
    // `onRelease` in the AndroidView below is captured when the view is created, so it must read
    // this delegate to reach the caller's latest detach callback.
    val currentOnWebViewDetached by rememberUpdatedState(onWebViewDetached)

    // This sums unread counts over every account except the active one. For example, with the
    // active account at 3, B at 2 and C at 5, the result is 7. It is recomputed only when the
    // active id or the list changes, and the list is compared by equality.
    val otherUnread = remember(activeAccount.id, allAccounts) {
        allAccounts.filter { it.id != activeAccount.id }.sumOf { it.unreadCount }
    }

    // Back navigates inside the WebView first; when it can't go back,
    // return to the account list
    BackHandler {
        val wv = currentWebView
        if (wv != null && wv.canGoBack()) {
            wv.goBack()
        } else {
            currentOnBackToAccounts()
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MuseColors.obsidianBg)
            // statusBarsPadding: keeps content below status bar icons
            // navigationBarsPadding: keeps content above nav bar in edge-to-edge
            // imePadding: shrinks content when keyboard appears
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This is the toolbar, laid out in order: back pill, account switcher, info, reload,
        // overflow menu.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MuseColors.surfaceGlass)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Unlike system back, this button never steps back inside the WebView. It always
            // leaves for the account list.
            Surface(
                onClick = { currentOnBackToAccounts() },
                shape = CircleShape,
                color = MuseColors.surfaceElevated,
                border = BorderStroke(1.dp, MuseColors.workspaceBorder)
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(8.dp)
                        .size(20.dp),
                    tint = MuseColors.workspaceTextPrimary
                )
            }

            // `weight(1f)` gives the switcher all width the fixed-size buttons leave free. The Box
            // anchors the dropdown under the pill.
            Box(modifier = Modifier.weight(1f)) {
                Surface(
                    onClick = { switcherMenuExpanded = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = CircleShape,
                    color = MuseColors.surfaceElevated,
                    border = BorderStroke(1.dp, MuseColors.workspaceBorder)
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp)
                            .padding(start = 6.dp, end = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        AccountAvatar(activeAccount, 28.dp)
                        Column(
                            modifier = Modifier.weight(1f)
                        ) {
                            Text(
                                text = activeAccount.label,
                                color = MuseColors.workspaceTextPrimary,
                                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // The unread badge takes priority. The remaining-quota text appears only
                        // when no other account has unread items.
                        if (otherUnread > 0) {
                            Surface(shape = CircleShape, color = MuseColors.statusDanger) {
                                Text(
                                    text = otherUnread.toString(),
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }
                        } else {
                            // The displayed value is 100 minus the used percent, clamped to
                            // 0..100. For example, 30 used shows "70%", 130 shows "0%" and -20
                            // shows "100%". If `usageQuota` or `weeklyUsedPercent` is null,
                            // nothing is drawn.
                            activeAccount.usageQuota?.weeklyUsedPercent?.let { weeklyPercent ->
                                Text(
                                    text = "${max(0, min(100 - weeklyPercent, 100))}%",
                                    color = MuseColors.accent,
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }
                        }
                        Icon(
                            imageVector = Icons.Rounded.KeyboardArrowDown,
                            contentDescription = "Ganti akun",
                            modifier = Modifier.size(18.dp),
                            tint = MuseColors.workspaceTextSecondary
                        )
                    }
                }

                DropdownMenu(
                    expanded = switcherMenuExpanded,
                    onDismissRequest = { switcherMenuExpanded = false },
                    containerColor = MuseColors.surfaceElevated
                ) {
                    // Every account is listed, including the active one, which appears in bold.
                    // Tapping the active account only closes the menu.
                    allAccounts.forEach { account ->
                        val isCurrent = account.id == activeAccount.id
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = account.label,
                                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal
                                )
                            },
                            onClick = {
                                switcherMenuExpanded = false
                                if (!isCurrent) {
                                    // After a switch the caller changes `activeAccount`. That
                                    // resets all state keyed on its id and, through the `key`
                                    // block below, replaces the WebView.
                                    currentOnSwitchAccount(account)
                                }
                            }
                        )
                    }
                }
            }

            // The live WebView instance is passed to the caller. This is a no-op until the factory
            // has produced a view.
            IconButton(
                onClick = { currentWebView?.let { currentOnSyncUsage(it) } },
                modifier = Modifier.size(40.dp)
            ) {
                Icon(
                    imageVector = Icons.Rounded.Info,
                    contentDescription = null,
                    tint = MuseColors.workspaceTextSecondary
                )
            }

            // This reloads whatever page the current WebView shows, and does nothing while the
            // view is null.
            IconButton(
                onClick = { currentWebView?.reload() },
                modifier = Modifier.size(40.dp)
            ) {
                Icon(
                    imageVector = Icons.Rounded.Refresh,
                    contentDescription = null,
                    tint = MuseColors.workspaceTextSecondary
                )
            }

            Box {
                IconButton(
                    onClick = { moreMenuExpanded = true },
                    modifier = Modifier.size(40.dp)
                ) {
                    Icon(
                        imageVector = Icons.Rounded.MoreVert,
                        contentDescription = null,
                        tint = MuseColors.workspaceTextSecondary
                    )
                }

                DropdownMenu(
                    expanded = moreMenuExpanded,
                    onDismissRequest = { moreMenuExpanded = false },
                    containerColor = MuseColors.surfaceElevated
                ) {
                    // Each overflow item closes the menu first, then hands a fixed string
                    // unchanged to `onWebAction`. How that string is used is up to the caller.
                    DropdownMenuItem(
                        text = { Text("Chats") },
                        onClick = {
                            moreMenuExpanded = false
                            currentOnWebAction("hatch-chat-switcher-trigger")
                        },
                        leadingIcon = { Icon(Icons.Rounded.Menu, contentDescription = null) }
                    )
                    DropdownMenuItem(
                        text = { Text("Search") },
                        onClick = {
                            moreMenuExpanded = false
                            currentOnWebAction("hatch-nav-search")
                        },
                        leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) }
                    )
                    DropdownMenuItem(
                        text = { Text("More") },
                        onClick = {
                            moreMenuExpanded = false
                            currentOnWebAction("hatch-dock-more")
                        },
                        leadingIcon = { Icon(Icons.Rounded.Settings, contentDescription = null) }
                    )
                }
            }
        }

        // The bar shows only for progress strictly between 0 and 100. At 0 (not started) and at
        // 100 (done) a 1dp divider takes its place. The fraction is progress / 100, so 45 draws
        // 0.45 of the width.
        if (loadProgress in 1..99) {
            LinearProgressIndicator(
                progress = { loadProgress / 100f },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp),
                color = MuseColors.accent,
                trackColor = MuseColors.obsidianBg
            )
        } else {
            HorizontalDivider(thickness = 1.dp, color = MuseColors.workspaceBorder)
        }

        // `weight(1f)` inside the Column gives the WebView all height left after the toolbar and
        // the bar. Because of `imePadding` on the Column, that height shrinks when the keyboard
        // opens.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            // When either key changes, Compose disposes this AndroidView, which runs `onRelease`,
            // and then runs the factory again. Bumping `renderEpoch` therefore recreates the
            // WebView even for the same account.
            key(activeAccount.id, renderEpoch) {
                // The factory runs once per key pair. `onRelease` removes the view from any parent
                // ViewGroup and then reports the account id the block was composed with. `update`
                // runs on recomposition: it re-points `currentWebView` at the view and calls
                // `resumeTimers()` and `onResume()` on it.
                AndroidView(
                    factory = { ctx ->
                        webViewFactory(ctx, activeAccount) { newProgress -> loadProgress = newProgress }.apply {
                            // Only load the start page when nothing is loaded yet
                            if (url.isNullOrBlank() || url == "about:blank") {
                                // The start page loads only when the view is empty or shows
                                // about:blank. A view from the factory that already holds a page
                                // keeps it instead of being reset.
                                loadUrl(MuseWebViewManager.resolveInitialUrl(ctx, activeAccount))
                            }
                            // Setting the state inside the factory makes back, sync and reload
                            // work before `update` has run for the first time.
                            currentWebView = this
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { webView ->
                        (webView.parent as? ViewGroup)?.removeView(webView)
                        currentOnWebViewDetached(activeAccount.id)
                    },
                    update = { webView ->
                        currentWebView = webView
                        webView.resumeTimers()
                        webView.onResume()
                    }
                )
            }
        }
    }
}
