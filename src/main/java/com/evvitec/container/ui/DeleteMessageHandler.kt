/*
 * Message callback that passes the chosen message straight to the room for deletion.
 */
package com.evvitec.container.ui

import com.evvitec.container.GroupRoom
import com.evvitec.container.SpaceMessage

internal class DeleteMessageHandler(
    private val room: GroupRoom
) : (SpaceMessage) -> Unit {
    override fun invoke(targetMsg: SpaceMessage) {
        room.deleteMessage(targetMsg)
    }
}
