/*
 * Renders the header of an accounts list as one lazy-list item, with a mascot image and
 * title/status text on the left and round action buttons on the right. The status line comes from
 * the telemetry snapshot and account list passed in at construction. The class keeps no state of
 * its own, so the header shows only the values it was built with. Taps are passed straight to the
 * two callbacks.
 */
package com.evvitec.container.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitec.container.R

/**
 * All inputs are immutable. Tapping refresh only calls onRefreshTelemetry, so the subtitle changes
 * only when an instance with new telemetry is composed.
 */
internal class AccountsPageItem(
    private val telemetry: HomeTelemetry,
    private val accounts: List<MuseAccount>,
    private val onRefreshTelemetry: () -> Unit,
    private val onAddAccountClick: () -> Unit
) {
    /**
     * Declaring this as an operator extension on LazyItemScope lets an instance be called like a
     * function, but only inside a lazy item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Header Banner
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween pins the action buttons to the right edge, whatever width the title
            // group takes.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives this group only the width the button row leaves. Long text is
                // then cut with an ellipsis instead of pushing the buttons off-screen.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The image has a fixed 44dp by 88dp box, and ContentScale.Fit scales it to
                    // fit inside that box without changing its aspect ratio.
                    Image(
                        painter = painterResource(R.drawable.ic_muse_mascots),
                        contentDescription = "3 Maskot Muse Berjubah Perang",
                        modifier = Modifier.height(44.dp).width(88.dp),
                        contentScale = ContentScale.Fit
                    )

                    Column(
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Text(
                            text = "Multix",
                            style = MaterialTheme.typography.headlineSmall.copy(fontSize = 21.sp),
                            color = MuseColors.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )

                        // isProbing is checked first, so a running probe hides the last result.
                        // museOnline is nullable, and null falls through to the account count. For
                        // example, online with a null latency shows "Online • 0 ms", and a null
                        // status with three accounts shows "3 kartu akun".
                        val subtitle = when {
                            telemetry.isProbing -> "Memeriksa muse.ai..."
                            telemetry.museOnline == true -> "Online • ${telemetry.museLatencyMs ?: 0} ms"
                            telemetry.museOnline == false -> "muse.ai Offline"
                            else -> "${accounts.size} kartu akun"
                        }

                        // The danger colour depends only on museOnline being false, not on
                        // isProbing. A probe that starts after an offline result is therefore
                        // shown in that colour.
                        Text(
                            text = subtitle,
                            style = MaterialTheme.typography.bodySmall,
                            color = if (telemetry.museOnline == false) MuseColors.statusDanger else MuseColors.textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    ThemeToggleButton()

                    // Passing onClick to Surface makes the whole circle tappable. The 8dp padding
                    // around the 20dp icon gives a 36dp circle.
                    Surface(
                        onClick = onRefreshTelemetry,
                        shape = CircleShape,
                        color = MuseColors.surfaceWhite,
                        border = BorderStroke(1.dp, MuseColors.borderSubtle)
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Refresh,
                            contentDescription = "Refresh Telemetry",
                            tint = MuseColors.navIconActive,
                            modifier = Modifier.padding(8.dp).size(20.dp)
                        )
                    }

                    // Styled the same as the refresh button, and it only calls onAddAccountClick.
                    Surface(
                        onClick = onAddAccountClick,
                        shape = CircleShape,
                        color = MuseColors.surfaceWhite,
                        border = BorderStroke(1.dp, MuseColors.borderSubtle)
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.PersonAdd,
                            contentDescription = "Tambah Akun",
                            tint = MuseColors.navIconActive,
                            modifier = Modifier.padding(8.dp).size(20.dp)
                        )
                    }
                }
            }
        }
    }
}
