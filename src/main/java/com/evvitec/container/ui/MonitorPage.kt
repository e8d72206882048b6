/*
 * Builds a scrollable monitor screen from account, telemetry and daily-activity data, plus small
 * visual building blocks used by its cards. MonitorPage derives two figures, a weekly total and a
 * count of accounts with quota data, and passes them with the raw inputs to four cards in a
 * LazyColumn. The page keeps no state of its own: every user action goes back up through its
 * callback parameters. DotMetricColumn pairs a 15-dot indicator with an icon and a value,
 * CapsuleBarChart draws one animated capsule per day, and CompactStatTile shows a small labelled
 * value.
 */
package com.evvitec.container.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MarkChatUnread
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Callers must supply the refresh, add, open and quota-sync handlers. The warm-tab and
 * session-reset handlers default to no-ops, and cookieAccountIds defaults to empty, so callers
 * that never use them can leave them out.
 */
@Composable
fun MonitorPage(
    accounts: List<MuseAccount>,
    telemetry: HomeTelemetry,
    dailyActivity: List<DailyActivityPoint>,
    warmAccountIds: Set<String>,
    cookieAccountIds: Set<String> = emptySet(),
    onRefreshTelemetry: () -> Unit,
    onAddAccountClick: () -> Unit,
    onOpenAccount: (MuseAccount) -> Unit,
    onSyncAccountQuota: (MuseAccount) -> Unit,
    onCloseWarmTab: (MuseAccount) -> Unit = {},
    onCloseAllWarmTabs: () -> Unit = {},
    onResetSession: (MuseAccount) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Keyed on dailyActivity, so the sum is only recomputed when that list changes. For example,
    // counts 3, 0 and 5 give 8; an empty list gives 0.
    val weekTotal = remember(dailyActivity) {
        dailyActivity.sumOf { it.count }
    }
    // An account counts as synced when its usageQuota is non-null; accounts without quota data are
    // left out of this number.
    val syncedCount = remember(accounts) {
        accounts.count { it.usageQuota != null }
    }

    // Each item has a fixed, unique key, so the list keeps each card's item state across
    // recompositions. Distinct contentType values stop compositions from being reused between
    // unlike cards.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 112.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item(key = "monitor_header", contentType = "header") {
            MonitorHeaderCard(
                onRefreshTelemetry = onRefreshTelemetry,
                onAddAccountClick = onAddAccountClick,
            )
        }

        // The same refresh callback is wired to both the header and this card, so either one
        // triggers the same telemetry reload.
        item(key = "perf_card", contentType = "perf") {
            PerfCard(
                telemetry = telemetry,
                onRefreshTelemetry = onRefreshTelemetry,
            )
        }

        item(key = "activity_card", contentType = "activity") {
            ActivityCard(
                dailyActivity = dailyActivity,
                weekTotal = weekTotal,
            )
        }

        // All account-level actions are routed through this single card, along with the
        // precomputed syncedCount and both id sets.
        item(key = "ops_quota_card", contentType = "ops_quota") {
            OpsQuotaCard(
                accounts = accounts,
                warmAccountIds = warmAccountIds,
                onCloseAllWarmTabs = onCloseAllWarmTabs,
                cookieAccountIds = cookieAccountIds,
                syncedCount = syncedCount,
                onOpenAccount = onOpenAccount,
                onSyncAccountQuota = onSyncAccountQuota,
                onCloseWarmTab = onCloseWarmTab,
                onResetSession = onResetSession,
            )
        }
    }
}

/**
 * The indicator is fixed at 15 dots in rows of 5, which gives three rows; filledDots says how many
 * of them are lit.
 */
@Composable
internal fun DotMetricColumn(
    icon: ImageVector,
    value: String,
    filledDots: Int,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // Clipping comes before clickable so the press ripple stays inside the rounded corners. When
    // onClick is null, no clickable modifier is added, so the column has no click handling and no
    // press feedback. Padding comes after clickable, so the tap area includes it.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .then(
                if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
            )
            .padding(vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        DotMatrixIndicator(
            filledDots = filledDots,
            totalDots = 15,
            dotsPerRow = 5,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = MuseColors.textMuted,
            )
            Text(
                text = value,
                style = MaterialTheme.typography.labelMedium,
                color = MuseColors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The last entry in dailyActivity is treated as today, so callers must order the list oldest
 * first.
 */
@Composable
internal fun CapsuleBarChart(dailyActivity: List<DailyActivityPoint>) {
    // Clamped to at least 1 so the division below never divides by zero. Both an empty list and a
    // list of all zeros give 1.
    val maxCount = dailyActivity.maxOfOrNull { it.count }?.coerceAtLeast(1) ?: 1
    val barPalette = listOf(
        MuseColors.barViolet,
        MuseColors.barBlue,
        MuseColors.barOlive,
        MuseColors.barOchre,
        MuseColors.barOrange,
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        dailyActivity.forEachIndexed { index, point ->
            val isToday = index == dailyActivity.lastIndex
            // Zero days get a fixed 0.16 stub. Non-zero days scale against the maximum but never
            // drop below 0.26, so small counts stay visibly taller than zero. For example, with a
            // max of 40, a count of 4 becomes 0.1 and is raised to 0.26, while 20 gives 0.5.
            val fraction = if (point.count == 0) {
                0.16f
            } else {
                (point.count.toFloat() / maxCount).coerceIn(0.26f, 1f)
            }
            // When a count changes, the bar's height moves to the new fraction over 420 ms. Each
            // bar's animation is labelled by its index.
            val animatedHeight by animateFloatAsState(
                targetValue = fraction,
                animationSpec = tween(420, easing = FastOutSlowInEasing),
                label = "capsule_bar_$index",
            )
            // The zero check is tested before today, so a day with no activity is always muted,
            // even when it is today. Other days cycle through the five palette colors by index;
            // for example, index 6 gives 6 % 5 = 1, which is barBlue.
            val barColor = when {
                point.count == 0 -> MuseColors.surfaceMuted
                isToday -> MuseColors.barOrange
                else -> barPalette[index % barPalette.size]
            }

            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // This is a fixed 132 dp track. The coloured bar inside it grows from the bottom
                // by the animated fraction, so 0.5 fills 66 dp.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(132.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(MuseColors.surfaceSoft),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight(animatedHeight)
                            .clip(RoundedCornerShape(14.dp))
                            .background(barColor),
                        contentAlignment = Alignment.BottomCenter,
                    ) {
                        // The count sits at the bottom of the bar. It is white on a coloured bar
                        // and muted on the grey zero stub.
                        Text(
                            text = point.count.toString(),
                            color = if (point.count > 0) Color.White else MuseColors.textMuted,
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                            modifier = Modifier.padding(bottom = 6.dp),
                        )
                    }
                }

                // Today's label is drawn bold and in the primary text colour, and every other
                // day's label uses the muted colour.
                Text(
                    text = point.dayLabel,
                    color = if (isToday) MuseColors.textPrimary else MuseColors.textMuted,
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontSize = 11.sp,
                        fontWeight = if (isToday) FontWeight.Bold else FontWeight.Medium,
                    ),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * The optional message icon shares valueColor with the value text, so both change colour together.
 */
@Composable
internal fun CompactStatTile(
    label: String,
    value: String,
    valueColor: Color,
    showMessageIcon: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Clipping comes before the background, so the background is drawn with the rounded 14 dp
    // corners.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MuseColors.surfaceSoft)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = label,
            color = MuseColors.textMuted,
            style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp),
            maxLines = 1,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (showMessageIcon) {
                Icon(
                    imageVector = Icons.Rounded.MarkChatUnread,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = valueColor,
                )
            }
            Text(
                text = value,
                color = valueColor,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                maxLines = 1,
            )
        }
    }
}
