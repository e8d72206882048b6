/*
 * Gives the room's aggregate status publication a top-level name.
 */
package com.evvitec.container

internal fun publishRoomStatus(room: GroupRoom) = room.publishAggregateStatus()
