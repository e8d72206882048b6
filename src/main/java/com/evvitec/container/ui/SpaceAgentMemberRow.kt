/*
 * Renders one horizontal row for a RoomMember and sends button taps to callbacks supplied by the
 * caller, passing the member back so one callback can serve many rows. The row keeps no state of
 * its own. The only remembered values are the two click lambdas, keyed on their callback and the
 * member.
 */
package com.evvitec.container.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evvitec.container.RoomMember

/**
 * One member of the space-agent guide: avatar, name and mention, followed by
 * a "copy prompt" button and a "copy and open" button.
 */
@Composable
internal fun SpaceAgentMemberRow(
    member: RoomMember,
    onCopyPrompt: (RoomMember) -> Unit,
    onCopyAndOpen: (RoomMember) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar has a fixed 36dp size and is built from the same account whose label is shown
        // beside it.
        AccountAvatar(member.account, 36.dp)
        // weight(1f) gives this column all the width left after the avatar and both buttons, so a
        // long label shrinks here instead of pushing the buttons off the row.
        Column(modifier = Modifier.weight(1f)) {
            // The label is held to one line with an ellipsis, while the mention line below has no
            // such limit.
            Text(
                member.account.label,
                color = MuseColors.textPrimary,
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The mention gets an "@" prefix, so a mention of "abc" shows as "@abc".
            Text(
                "@${member.mention}",
                color = MuseColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The lambda is remembered with onCopyPrompt and member as keys, so it is rebuilt only
        // when one of them changes and keeps the same instance otherwise.
        Surface(
            onClick = remember(onCopyPrompt, member) { { onCopyPrompt(member) } },
            shape = CircleShape,
            color = MuseColors.surfaceWhite,
            border = BorderStroke(1.dp, MuseColors.borderSubtle),
        ) {
            Text(
                "Copy",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = MuseColors.textPrimary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // This is a filled accent button with no border, unlike the outlined Copy button, and its
        // lambda is cached the same way.
        Surface(
            onClick = remember(onCopyAndOpen, member) { { onCopyAndOpen(member) } },
            shape = CircleShape,
            color = MuseColors.accent,
        ) {
            Text(
                "Copy & open",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = MuseColors.surfaceWhite,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
