/*
 * Handles a swipe on a chat message as a function object: it tags a member from the message, wakes
 * that member's account through a callback, focuses the composer and clears the shared error text.
 */
package com.evvitec.container.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.evvitec.container.GroupRoom
import com.evvitec.container.SpaceMessage

internal class SwipeReplyHandler(
    private val room: GroupRoom,
    private val onWakeAccount: (MuseAccount) -> Unit,
    @Suppress("UNUSED_PARAMETER") private val itemScope: LazyItemScope,
    private val composerFocusRequester: FocusRequester,
    private val localError: MutableState<String?>
) : (SpaceMessage) -> Unit {
    override fun invoke(swipedMsg: SpaceMessage) {
        // Swiping a message tags its sender and wakes that account, then moves focus to the composer.
        room.tagMemberOnlyFromMessage(swipedMsg)?.let { onWakeAccount(it.account) }
        // A failed focus request is ignored.
        runCatching { composerFocusRequester.requestFocus() }
        // The error text is cleared even when the focus request failed.
        localError.value = null
    }
}
