/*
 * Renders one saved account as a single horizontal row with its avatar, its label, its total
 * session time and two pill buttons. The row keeps no state of its own. Each button hands the same
 * account object back through its callback, one to open the account and one to close its warm tab,
 * so the caller decides what either action does.
 */
package com.evvitec.container.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun AccountRow(
    account: MuseAccount,
    onOpenAccount: (MuseAccount) -> Unit,
    onCloseWarmTab: (MuseAccount) -> Unit
) {
    // Because the info column has weight 1f, it takes all width left over after the avatar and
    // both buttons, which keep their natural size; 12dp separates every child.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Avatar
        AccountAvatar(
            account         = account,
            size            = 44.dp,
            showLiveDot     = true
        )
        // Info
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A single line with ellipsis stops a long label from wrapping and pushing the buttons
            // off the row.
            Text(
                text       = account.label,
                style      = MaterialTheme.typography.titleSmall.copy(
                    fontWeight = FontWeight.Bold
                ),
                color      = MuseColors.textPrimary,
                maxLines   = 1,
                overflow   = TextOverflow.Ellipsis
            )

            // Durasi — akumulasi semua sesi
            Text(
                text  = "Durasi: ${formatCompactDuration(account.totalSessionSeconds)}",
                style = MaterialTheme.typography.bodySmall,
                color = MuseColors.textSecondary
            )
        }
        // The whole account object goes to the callback, not an id, so the caller gets every field
        // directly.
        Surface(
            onClick = {
                onOpenAccount(account)
            },
            shape = CircleShape,
            color = MuseColors.accent

        ) {
            // The padding here, 14dp across and 4dp down, is what makes the circle shape read as a
            // pill.
            Text(
                text = "Login",
                fontSize = 13.7.sp,
                color = MuseColors.textPrimary,
                modifier = Modifier.padding(vertical = 4.dp, horizontal = 14.dp)
            )
        }
        // Tombol tutup tab warm
        Surface(
            onClick = { onCloseWarmTab(account) },
            shape   = CircleShape,
            color   = MuseColors.statusDangerBg
        ) {
            // This button's padding is 6dp across and 2dp down, smaller than the Login button's
            // 14dp and 4dp, so the two pills differ in size.
            Box(
                modifier         = Modifier
                    .padding(
                        horizontal = 6.dp,
                        vertical   = 2.dp
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The label is fixed text, shown the same for every account.
                Text(
                    text     = "Keluar",
                    fontSize = 13.7.sp,
                    color    = MuseColors.statusDangerText
                )
            }
        }
    }
}
