/*
 * Callback bound to one room member: it inserts a mention of that member, wakes the member's
 * account, then clears the shared error text.
 */
package com.evvitec.container.ui

import androidx.compose.runtime.MutableState
import com.evvitec.container.GroupRoom
import com.evvitec.container.RoomMember

internal class InsertMentionHandler(
    private val room: GroupRoom,
    private val member: RoomMember,
    private val onWakeAccount: (MuseAccount) -> Unit,
    private val localError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        room.insertMention(member)
        onWakeAccount(member.account)
        localError.value = null
    }
}
