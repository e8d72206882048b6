/*
 * One account in the group room, with its unique mention handle and whether it has a saved login.
 */
package com.evvitec.container

import com.evvitec.container.ui.MuseAccount

data class RoomMember(
    val account: MuseAccount,
    val mention: String,
    val hasSavedCookie: Boolean,
)
