/*
 * Renders the intro card for a group room: a bold heading with the room's normalized number, a
 * usage hint, and, when the room has members, a sideways-scrolling row of round member chips. Each
 * chip's colors, mark, status word and tap action all depend on the member's hasSavedCookie flag.
 * With a cookie, the chip uses accent styling and a tap calls room.insertMention. Without one, it
 * uses neutral styling and a tap passes member.account to onOpenAccount. Being a LazyItemScope
 * extension, it can only be called inside a lazy list item; the group room page uses it as its
 * empty-state hint.
 */
package com.evvitec.container.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.evvitec.container.GroupRoom

/**
 * Intro card of a group room with a horizontal strip of member avatars.
 */
@Composable
internal fun LazyItemScope.GroupRoomItem(
    room: GroupRoom,
    onOpenAccount: (MuseAccount) -> Unit
) {
    // The card spans the full width of the list item, with 22dp corners, a white container and a
    // subtle border.
    EditorialCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        containerColor = MuseColors.surfaceWhite,
        borderColor = MuseColors.borderSubtle
    ) {
        // The 18dp inner padding and 10dp gaps separate the heading, the hint and the avatar row.
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "Ruang privat #${room.config.normalizedRoom} siap",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                color = MuseColors.textPrimary
            )
            Text(
                "Ketik @ di bawah untuk memilih satu atau beberapa akun Muse, lalu kirim pesan. Balasan masuk otomatis ke ruang ini.",
                style = MaterialTheme.typography.bodySmall,
                color = MuseColors.textSecondary
            )
            // The avatar row is skipped entirely for a room with no members, leaving only the
            // heading and the hint.
            if (room.members.isNotEmpty()) {
                // Horizontal scrolling lets any number of fixed-width chips run past the card's
                // edge. The remembered scroll state keeps the offset across recompositions.
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Every member is composed eagerly, in list order, because this is a plain Row
                    // rather than a lazy list.
                    room.members.forEach { member ->
                        // Members with a saved cookie get mentioned; the others open their account first.
                        val memberClick = remember(member, room, onOpenAccount) {
                            {
                                // The lambda is rebuilt whenever member, room or onOpenAccount
                                // changes, so it never acts on a stale member. The cookie check
                                // runs when the chip is tapped, not when it is drawn.
                                if (member.hasSavedCookie) room.insertMention(member)
                                else onOpenAccount(member.account)
                            }
                        }
                        // The whole circle is the tap target. Its fill and border use the same
                        // cookie test as the mark and the status word, so every cue for one member
                        // agrees.
                        Surface(
                            onClick = memberClick,
                            shape = CircleShape,
                            color = if (member.hasSavedCookie) MuseColors.accentSoft else MuseColors.surfaceSoft,
                            border = BorderStroke(1.dp, if (member.hasSavedCookie) MuseColors.accentBorder else MuseColors.borderSubtle)
                        ) {
                            // The fixed 76dp width keeps chips the same size whatever the name
                            // length. After 8dp padding on each side, 76 − 16 = 60dp is left for
                            // content, enough for the 48dp mark.
                            Column(Modifier.width(76.dp).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                LogoMark(
                                    kind = if (member.hasSavedCookie) BrandMarkKind.MUSE else BrandMarkKind.COIN,
                                    size = 48.dp
                                )
                                // A 5dp gap separates the mark from the name.
                                Spacer(Modifier.height(5.dp))
                                // A single line inside the 60dp content width means long names are
                                // clipped rather than wrapped, since Text clips overflow by
                                // default.
                                Text(
                                    "@${member.mention}",
                                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                                    color = MuseColors.textPrimary,
                                    maxLines = 1
                                )
                                // The status word names what a tap will do: mention an active
                                // member, or open the account first.
                                Text(
                                    if (member.hasSavedCookie) "aktif" else "buka akun",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MuseColors.textSecondary
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
