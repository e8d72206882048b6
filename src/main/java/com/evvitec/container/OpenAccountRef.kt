/*
 * Exposes the activity's account-opening method as a bound function reference.
 */
package com.evvitec.container

import com.evvitec.container.ui.MuseAccount

internal fun MainActivity.openAccountRef(): (MuseAccount) -> Unit {
    return this::openAccount
}
