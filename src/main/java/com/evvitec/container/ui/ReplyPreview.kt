/*
 * Draws a single-row bar that previews the message being replied to: an accent stripe, a bold
 * label with the sender's name, the message text flattened to one line, and a round close button.
 * The only room state it changes is through room.clearReplyTarget(), called when the close button
 * is tapped.
 */
package com.evvitec.container.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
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
import com.evvitec.container.GroupRoom
import com.evvitec.container.SpaceMessage

@Composable
internal fun ReplyPreview(room: GroupRoom, replyTarget: SpaceMessage) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 7.dp, end = 6.dp, bottom = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clipping the 3 by 30 dp box to CircleShape rounds both ends, so the accent marker shows
        // as a pill-shaped stripe.
        Box(
            Modifier
                .width(3.dp)
                .height(30.dp)
                .clip(CircleShape)
                .background(MuseColors.accent)
        )
        // Weight 1f gives the text column all the width left after the stripe and close button, so
        // long text is ellipsized instead of pushing the button out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp)
        ) {
            Text(
                "Membalas ${replyTarget.sender}",
                color = MuseColors.accentText,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Newlines become spaces and the outer whitespace is trimmed, so "hi\nthere " shows as
            // "hi there" on a single ellipsized line.
            Text(
                replyTarget.text.replace('\n', ' ').trim(),
                color = MuseColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The transparent circular Surface gives a round click ripple with no visible background.
        Surface(
            onClick = { room.clearReplyTarget() },
            shape = CircleShape,
            color = Color.Transparent
        ) {
            // The 34 dp box around the 18 dp icon makes the tap area larger while keeping the icon
            // small and centred.
            Box(Modifier.size(34.dp), contentAlignment = Alignment.Center) {
                Icon(
                    MuseIcons.Close,
                    contentDescription = "Batalkan balasan",
                    tint = MuseColors.textSecondary,
                    modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}
