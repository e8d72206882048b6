/*
 * The cards of the monitor page and the small formatters they share: the header with refresh and
 * add buttons, the performance card, the seven-day activity chart, the per-account quota card and
 * the dot-matrix gauge.
 */
package com.evvitec.container.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Lays the title and two icon buttons out in one row, kept below the status bar by
 * statusBarsPadding; it holds no state and only forwards clicks to the two callbacks.
 */
@Composable
internal fun MonitorHeaderCard(onRefreshTelemetry: () -> Unit, onAddAccountClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the width the buttons leave, so both buttons sit at the
        // right edge.
        Text("Monitor", modifier = Modifier.weight(1f), color = MuseColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
        IconButton(onClick = onRefreshTelemetry) { Icon(Icons.Rounded.Refresh, "Refresh Telemetry", tint = MuseColors.navIconActive) }
        IconButton(onClick = onAddAccountClick) { Icon(Icons.Rounded.PersonAdd, "Tambah Akun", tint = MuseColors.navIconActive) }
    }
}

/**
 * Builds the telemetry content from the telemetry and the refresh callback, then draws it inside a
 * card with the same 18dp side padding as the other monitor cards.
 */
@Composable
internal fun PerfCard(telemetry: HomeTelemetry, onRefreshTelemetry: () -> Unit) {
    EditorialCard(modifier = Modifier.padding(horizontal = 18.dp).fillMaxWidth()) {
        MonitorPageTelemetryContent(telemetry, onRefreshTelemetry).Content()
    }
}

/**
 * weekTotal is shown as given by the caller; it is not summed from dailyActivity here, so the
 * heading and the bars can disagree if the caller passes mismatched values.
 */
@Composable
internal fun ActivityCard(dailyActivity: List<DailyActivityPoint>, weekTotal: Int) {
    EditorialCard(modifier = Modifier.padding(horizontal = 18.dp).fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Akun dibuka 7 hari: $weekTotal", color = MuseColors.textPrimary, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
            CapsuleBarChart(dailyActivity)
        }
    }
}

/**
 * Passes all nine arguments, in the same order, to MonitorPageAccountsContent and invokes the
 * result inside the card; this card adds no logic of its own.
 */
@Composable
internal fun OpsQuotaCard(
    accounts: List<MuseAccount>,
    warmAccountIds: Set<String>,
    onCloseAllWarmTabs: () -> Unit,
    cookieAccountIds: Set<String>,
    syncedCount: Int,
    onOpenAccount: (MuseAccount) -> Unit,
    onSyncAccountQuota: (MuseAccount) -> Unit,
    onCloseWarmTab: (MuseAccount) -> Unit,
    onResetSession: (MuseAccount) -> Unit,
) {
    EditorialCard(modifier = Modifier.padding(horizontal = 18.dp).fillMaxWidth()) {
        MonitorPageAccountsContent(
            accounts, warmAccountIds, onCloseAllWarmTabs, cookieAccountIds, syncedCount,
            onOpenAccount, onSyncAccountQuota, onCloseWarmTab, onResetSession,
        )()
    }
}

/** Rows of [dotsPerRow] dots; the first [filledDots] of [totalDots] are lit. */
@Composable
internal fun DotMatrixIndicator(filledDots: Int, totalDots: Int, dotsPerRow: Int) {
    // chunked splits the indices into rows, and the last row may be shorter: totalDots 10 and
    // dotsPerRow 4 give rows 0–3, 4–7 and 8–9. totalDots 0 draws an empty column, and chunked
    // throws IllegalArgumentException when dotsPerRow is 0 or less.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        (0 until totalDots).chunked(dotsPerRow).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Dots are lit row by row from the top left: filledDots 5 of 10 lights indices 0
                // to 4. A filledDots above totalDots lights every dot, and 0 or less lights none.
                row.forEach { index ->
                    Box(
                        Modifier.size(8.dp).clip(CircleShape)
                            .background(if (index < filledDots) MuseColors.accent else MuseColors.surfaceMuted)
                    )
                }
            }
        }
    }
}

/** 1536 gives "1.5 KB"; below 1024 the bytes are shown as they are. */
internal fun formatBytes(bytes: Long): String {
    // Any value below 1024, negative ones included, is returned as a raw byte count, for example
    // "-5 B".
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    // Divides by 1024 until the value drops below 1024 or TB is reached: 1_572_864 becomes 1536.0
    // KB, then 1.5 MB. Beyond TB the number keeps growing, so 2^50 bytes prints "1024.0 TB".
    while (value >= 1024 && unit < units.lastIndex) { value /= 1024; unit++ }
    // Locale.US keeps the decimal separator a dot, whatever the device's language.
    return String.format(java.util.Locale.US, "%.1f %s", value, units[unit])
}

/** 45 gives "45d", 125 gives "2m 5d", 3_725 gives "1j 2m". */
internal fun formatCompactDuration(seconds: Long): String = when {
    // Negative input also lands in this branch. Above an hour the seconds are dropped: 3_725 gives
    // 3_725 / 3_600 = 1 hour and 125 / 60 = 2 minutes, so "1j 2m".
    seconds < 60 -> "${seconds}d"
    seconds < 3_600 -> "${seconds / 60}m ${seconds % 60}d"
    else -> "${seconds / 3_600}j ${seconds % 3_600 / 60}m"
}
