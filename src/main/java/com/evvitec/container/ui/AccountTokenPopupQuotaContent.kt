/*
 * Renders the token-quota card of the popup from an optional MuseUsageQuota. A header with a plan
 * pill comes first, then either a not-yet-synced notice or up to two usage bars followed by a sync
 * timestamp. Each bar is drawn by PopupQuotaBar from a label, a value line, a footer line, the
 * used percent and a color. Fields missing from the quota drop their row instead of showing
 * placeholders.
 */
package com.evvitec.container.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Token quota section of the popup: plan, weekly and additional token bars with colored usage thresholds, last sync time.
internal class AccountTokenPopupQuotaContent(private val quota: MuseUsageQuota?) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(text = "Sisa Token", color = MuseColors.textPrimary, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
                if (quota != null && quota.planName.isNotEmpty()) {
                    CompactPillTag(quota.planName, MuseColors.accentSoft, MuseColors.accentText)
                }
            }
            if (quota == null) {
                Text(text = "Kuota belum tersinkron. Masuk ke akun yang sudah login di muse.ai untuk membaca sisa token Weekly & Additional.", color = MuseColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            } else {
                quota.weeklyUsedPercent?.let {
                    // The remaining share is clamped, so 30 used gives 70 left, and an
                    // out-of-range 120 used gives 0 rather than -20.
                    val leftPct = (100 - it).coerceIn(0, 100)
                    // The bar color follows the used percent: 90 and up is danger, 70 to 89 is
                    // orange, and anything lower is live. So 75 is orange and 40 is live.
                    PopupQuotaBar("Weekly Token", "Sisa ${leftPct}% (${it}% terpakai)", if (quota.weeklyResetText.isNotEmpty()) "Reset: ${quota.weeklyResetText}" else "", it, when { it >= 90 -> MuseColors.statusDanger; it >= 70 -> MuseColors.barOchre; else -> MuseColors.statusLive })
                }
                if (quota.additionalUsedPercent != null || quota.additionalLeftText.isNotEmpty()) {
                    // The section appears when either a percent or a left text exists. A missing
                    // percent counts as 0 used, which gives an empty bar and 100 left.
                    val usedPct = quota.additionalUsedPercent ?: 0
                    val leftPct = (100 - usedPct).coerceIn(0, 100)
                    val valueText = when {
                        // The quota's own left text takes priority, and the remaining-percent
                        // suffix is added only when a percent is known. For example, 40 used
                        // appends a suffix showing 60 left.
                        quota.additionalLeftText.isNotEmpty() -> buildString { append(quota.additionalLeftText); if (quota.additionalUsedPercent != null) append(" (sisa ${leftPct}%)") }
                        else -> "Sisa ${leftPct}% (${usedPct}% terpakai)"
                    }
                    // The additional bar gets an empty footer because it has no reset line, and
                    // its color stays the same at every usage level.
                    PopupQuotaBar(if (quota.additionalPermanent) "Additional • Permanen" else "Additional Token", valueText, "", usedPct, MuseColors.statusInfo)
                }
                if (quota.syncedAtText.isNotEmpty()) {
                    Text(text = "Terakhir sinkron: ${quota.syncedAtText}", color = MuseColors.textMuted, style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp))
                }
            }
        }
    }
}
