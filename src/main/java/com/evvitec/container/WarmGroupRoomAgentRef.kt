/*
 * Exposes the activity's per-account group room warm-up method as a bound function reference.
 */
package com.evvitec.container

import com.evvitec.container.ui.MuseAccount

internal fun MainActivity.warmGroupRoomAgentRef(): (MuseAccount) -> Unit {
    return this::warmGroupRoomAgent
}
