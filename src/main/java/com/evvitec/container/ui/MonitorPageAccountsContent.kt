/*
 * Renders the accounts section of the monitor page: a header with a close-all button, three count
 * tiles, and one card per account showing its state, its action buttons and its quota. All inputs
 * are read-only values passed into the constructor, and every user action goes out through a
 * callback, so the caller must supply new lists, sets and counts for the screen to change. Whether
 * an account's id is in warmAccountIds or cookieAccountIds decides that card's colors, status text
 * and which buttons appear.
 */
package com.evvitec.container.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─────────────────────────────────────────────────────────────────────────────
// MONITOR PAGE >  Accounts Content (Status, Sesi & Kuota)
// ─────────────────────────────────────────────────────────────────────────────

internal class MonitorPageAccountsContent(
    private val accounts: List<MuseAccount>,
    private val warmAccountIds: Set<String>,
    private val onCloseAllWarmTabs: () -> Unit,
    private val cookieAccountIds: Set<String>,
    private val syncedCount: Int,
    private val onOpenAccount: (MuseAccount) -> Unit,
    private val onSyncAccountQuota: (MuseAccount) -> Unit,
    private val onCloseWarmTab: (MuseAccount) -> Unit,
    private val onResetSession: (MuseAccount) -> Unit,
) {
    /**
     * Declared as an operator so an instance is called like a composable function, with a trailing
     * pair of parentheses, inside another composable.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Status, Sesi & Kuota",
                    color = MuseColors.textPrimary,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                )
                // The close-all button appears only while at least one id is warm, and its
                // callback takes no account because it applies to every warm tab.
                if (warmAccountIds.isNotEmpty()) {
                    Surface(onClick = onCloseAllWarmTabs, shape = CircleShape, color = MuseColors.statusDangerBg) { Text("Tutup semua tab", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = MuseColors.statusDanger, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)) }
                }
            }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each tile shows a count over the list size; for example, 2 warm ids and 5
                // accounts give "2/5". The numerator is the set's size, not a count of matching
                // accounts, so an id missing from the list still adds to it. Each tile switches to
                // its accent color as soon as its count is above zero.
                CompactStatTile("Tab RAM", "${warmAccountIds.size}/${accounts.size}", if (warmAccountIds.isNotEmpty()) MuseColors.statusLiveText else MuseColors.textPrimary, modifier = Modifier.weight(1f))
                CompactStatTile("Cookie Login", "${cookieAccountIds.size}/${accounts.size}", if (cookieAccountIds.isNotEmpty()) MuseColors.statusInfoText else MuseColors.textPrimary, modifier = Modifier.weight(1f))
                // syncedCount comes from the caller as it is and is not worked out from each
                // account's usageQuota.
                CompactStatTile("Kuota Sync", "$syncedCount/${accounts.size}", if (syncedCount > 0) MuseColors.accentText else MuseColors.textPrimary, modifier = Modifier.weight(1f))
            }

            // An empty list replaces all cards with a hint, but the tiles above still render, as
            // "0/0".
            if (accounts.isEmpty()) {
                Text("Belum ada akun Muse. Tambahkan akun untuk mulai memantau sesi, RAM, dan kuota.", color = MuseColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            } else {
                // Tapping the card opens the account; the pill buttons inside it take their own
                // clicks through their Surface onClick.
                accounts.forEach { account ->
                    val isWarm = account.id in warmAccountIds
                    val hasCookie = account.id in cookieAccountIds
                    val quota = account.usageQuota
                    Column(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(MuseColors.surfaceSoft).clickable { onOpenAccount(account) }.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The avatar's live marker follows warm state, not cookie or
                                // session state.
                                AccountAvatar(account = account, size = 34.dp, showLiveDot = isWarm)
                                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        Text(account.label, color = MuseColors.textPrimary, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        // The unread badge is drawn only for a positive count.
                                        if (account.unreadCount > 0) { Surface(shape = CircleShape, color = MuseColors.statusDanger) { Text(account.unreadCount.toString(), modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp), color = Color.White, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)) } }
                                    }
                                    // Parts are joined with bullets in a fixed order; for example,
                                    // a warm account with a cookie, vmState "running" and an
                                    // expired session reads "RAM Aktif • Login • VM running •
                                    // Kedaluwarsa". A null or blank vmState adds nothing.
                                    val status = buildString {
                                        append(if (isWarm) "RAM Aktif" else "Standby")
                                        if (hasCookie) append(" • Login")
                                        account.vmState?.takeIf { it.isNotBlank() }?.let { append(" • VM ${account.vmState}") }
                                        if (account.sessionExpired) append(" • Kedaluwarsa")
                                    }
                                    // Turns the whole status line to the danger color when the
                                    // session has expired, so the expired marker is noticeable
                                    // even if the text is cut off with an ellipsis.
                                    Text(status, color = if (account.sessionExpired) MuseColors.statusDanger else MuseColors.textSecondary, style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                // Both labels call the same onSyncAccountQuota callback; only the
                                // text and colors differ, "Sync" for a warm account and "Buka"
                                // otherwise.
                                Surface(onClick = { onSyncAccountQuota(account) }, shape = CircleShape, color = if (isWarm) MuseColors.accentSoft else MuseColors.surfaceWhite) { Text(if (isWarm) "Sync" else "Buka", modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp), color = if (isWarm) MuseColors.accentText else MuseColors.textSecondary, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)) }
                                // At most one second button is shown: "Tutup" for a warm account,
                                // even if it also has a cookie; "Hapus" only for a cold account
                                // with a cookie; and none otherwise.
                                if (isWarm) {
                                    Surface(onClick = { onCloseWarmTab(account) }, shape = CircleShape, color = MuseColors.statusDangerBg) { Text("Tutup", modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp), color = MuseColors.statusDanger, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)) }
                                } else if (hasCookie) {
                                    Surface(onClick = { onResetSession(account) }, shape = CircleShape, color = MuseColors.surfaceWhite) { Text("Hapus", modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp), color = MuseColors.textSecondary, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold)) }
                                }
                            }
                        }

                        // A null quota shows the hint below instead of any bars; a quota with
                        // neither weekly nor additional data renders nothing here.
                        if (quota != null) {
                            val weeklyPct = quota.weeklyUsedPercent
                            if (weeklyPct != null) {
                                // Remaining share is 100 minus used, clamped to 0..100; for
                                // example, 35 used gives 65, 120 gives 0, and -5 gives 100.
                                val leftPct = (100 - weeklyPct).coerceIn(0, 100)
                                // Checked from the top down: 90 or more is danger, 70 to 89 is
                                // orange, and below 70 is the live color.
                                val barColor = when {
                                    weeklyPct >= 90 -> MuseColors.statusDanger
                                    weeklyPct >= 70 -> MuseColors.barOchre
                                    else -> MuseColors.statusLive
                                }
                                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                        // The reset text is appended only when it is non-empty, so
                                        // the label can be just "Weekly".
                                        val resetSuffix = if (quota.weeklyResetText.isNotEmpty()) " • Reset ${quota.weeklyResetText}" else ""
                                        Text("Weekly$resetSuffix", color = MuseColors.textMuted, style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp))
                                        Text("Sisa $leftPct%", color = MuseColors.textPrimary, style = MaterialTheme.typography.labelMedium.copy(fontSize = 11.sp))
                                    }
                                    // Used percent is clamped and turned into a fraction, with a
                                    // floor of 0.04 for any positive value so small usage stays
                                    // visible; for example, 2 gives 0.04, 50 gives 0.5, 150 gives
                                    // 1.0, and 0 or less gives 0.
                                    val fillFraction = (weeklyPct.coerceIn(0, 100) / 100f).coerceAtLeast(if (weeklyPct > 0) 0.04f else 0f)
                                    // The outer box is the full-width track; the inner box fills
                                    // fillFraction of its width in barColor.
                                    Box(modifier = Modifier.fillMaxWidth().height(5.dp).clip(CircleShape).background(MuseColors.surfaceWhite)) { Box(modifier = Modifier.fillMaxWidth(fillFraction).fillMaxHeight().clip(CircleShape).background(barColor)) }
                                }
                            }
                            val addPct = quota.additionalUsedPercent
                            // Shown when either a percent or a text is present; the provided text
                            // wins over the computed one. For example, 30 used with empty text
                            // gives "Additional: Sisa 70%".
                            if (addPct != null || quota.additionalLeftText.isNotEmpty()) {
                                val addText = buildString { append("Additional: "); if (quota.additionalLeftText.isNotEmpty()) append(quota.additionalLeftText) else if (addPct != null) append("Sisa ${(100 - addPct).coerceIn(0, 100)}%") }
                                Text(addText, color = MuseColors.statusInfoText, style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp))
                            }
                        } else {
                            // The hint names the same label the account's first button shows, so
                            // it points at the button that calls onSyncAccountQuota.
                            Text("Kuota belum tersinkron. Tekan ${if (isWarm) "Sync" else "Buka"} setelah login muse.ai.", color = MuseColors.textMuted, style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp))
                        }
                    }
                }
            }
        }
    }
}
