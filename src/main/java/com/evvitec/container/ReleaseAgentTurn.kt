/*
 * Ends one active turn for a member, clearing their count and status at zero or when no counter
 * exists, then republishes room status.
 */
package com.evvitec.container

internal fun releaseAgentTurn(room: GroupRoom, member: RoomMember) {
    val remaining = room.activeTurnCounts[member.account.id]?.decrementAndGet() ?: 0
    if (remaining <= 0) {
        room.activeTurnCounts.remove(member.account.id)
        room.statusByAccount.remove(member.account.id)
    }
    room.publishAggregateStatus()
}
