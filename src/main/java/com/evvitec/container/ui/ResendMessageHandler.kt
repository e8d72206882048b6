/*
 * Message callback that hands the chosen message back to the room to resend to agents.
 */
package com.evvitec.container.ui

import com.evvitec.container.GroupRoom
import com.evvitec.container.SpaceMessage

internal class ResendMessageHandler(
    private val room: GroupRoom
) : (SpaceMessage) -> Unit {
    override fun invoke(targetMsg: SpaceMessage) {
        room.resendMessageToAgents(targetMsg)
    }
}
