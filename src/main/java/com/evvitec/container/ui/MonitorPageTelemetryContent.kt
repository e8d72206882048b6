/*
 * Draws a telemetry card from one HomeTelemetry snapshot: a header with the last-update text, a
 * large headline value with its unit, and three dot-scale columns for device RAM, profile storage
 * and app heap. The headline value and unit both come from the probe and online state. Each
 * column's fill is turned into a count of 1 to 15 dots. The refresh callback is handed only to the
 * heap column.
 */
package com.evvitec.container.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal class MonitorPageTelemetryContent(
    private val telemetry: HomeTelemetry,
    private val onRefreshTelemetry: () -> Unit
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "Performa & Koneksi", style = MaterialTheme.typography.titleSmall, color = MuseColors.textSecondary)
                Text(text = telemetry.lastUpdatedText, style = MaterialTheme.typography.labelMedium, color = MuseColors.textMuted)
            }
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Branch order decides the value: probing wins over any online state, online shows
                // latency (0 when latency is null), offline shows "Off", and a null online state
                // falls back to heap megabytes.
                Text(
                    text = when { telemetry.isProbing -> "..."; telemetry.museOnline == true -> "${telemetry.museLatencyMs ?: 0}"; telemetry.museOnline == false -> "Off"; else -> "${telemetry.appHeapUsedMb}" },
                    style = MaterialTheme.typography.displaySmall.copy(fontSize = 36.sp),
                    color = if (telemetry.museOnline == false) MuseColors.statusDanger else MuseColors.textPrimary
                )
                // Uses the same branch order as the value above so each number keeps its matching
                // unit; a change to one `when` must be made in the other.
                Text(
                    text = when { telemetry.isProbing -> "uji koneksi"; telemetry.museOnline == true -> "ms muse.ai"; telemetry.museOnline == false -> "muse.ai offline"; else -> "MB heap" },
                    style = MaterialTheme.typography.bodyMedium, color = MuseColors.textSecondary, modifier = Modifier.padding(bottom = 5.dp)
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Percent is mapped onto 15 dots and truncated, e.g. 50% gives 7.5, then 7 dots.
                // 0% still gives 1 dot, and anything above 100% is capped at 15.
                val ramDots = (telemetry.deviceRamPercent / 100f * 15f).toInt().coerceIn(1, 15)
                // Storage bar is scaled against 256 MiB
                val storageDots = (telemetry.profileStorageBytes / (256f * 1024f * 1024f)).coerceIn(0.08f, 1f).times(15f).toInt().coerceIn(1, 15)
                // Clamping the max to at least 1 avoids dividing by zero. The 0.08 floor yields
                // 1.2, so at least one dot shows. For example, 64 of 256 MB gives 3.75, then 3
                // dots.
                val heapRatio = (telemetry.appHeapUsedMb.toFloat() / telemetry.appHeapMaxMb.coerceAtLeast(1)).coerceIn(0.08f, 1f)
                val heapDots = (15f * heapRatio).toInt().coerceIn(1, 15)
                DotMetricColumn(Icons.Rounded.Memory, "${telemetry.deviceRamPercent}% RAM HP", ramDots, Modifier.weight(1f))
                DotMetricColumn(Icons.Rounded.Storage, formatBytes(telemetry.profileStorageBytes), storageDots, Modifier.weight(1f))
                // Only this column receives the refresh callback.
                DotMetricColumn(Icons.Rounded.Language, "${telemetry.appHeapUsedMb} MB App", heapDots, Modifier.weight(1f), onRefreshTelemetry)
            }
        }
    }
}
