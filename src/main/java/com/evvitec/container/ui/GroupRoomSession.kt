/*
 * The composer, route and actions through which the group room page drives a GroupRoom from
 * UnifiedSessionPage. Every action works on the room's draft and state; sends go through
 * GroupRoom.send, so their validation messages end up in the room's errorMessage.
 */
package com.evvitec.container.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.evvitec.container.GroupRoom
import com.evvitec.container.ROOM_MENTION
import com.evvitec.container.RoomMember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Messages without an @account tag go to the room's ready members, as if sent to everyone. */
const val ASCII_DEFAULT_SPACE_TOKEN = "@all"

internal data class TabActionLabels(val sendFromComposer: String, val joinHouse: String, val moreChoices: String)

internal val GROUP_TAB_ACTION_LABELS = TabActionLabels("Share Brain", "Join grup", "Pilihan lagi")

/** What a room action sent; a blank message means nothing was sent. */
internal data class GroupDispatch(val message: String)

/** The composer text is the room's draft. */
internal class GroupComposer(val room: GroupRoom) {
    var state: String
        get() = room.draft
        set(value) { room.draft = value }
}

internal val GroupRoom.composer: GroupComposer get() = GroupComposer(this)

internal class RoomSurface(val defaultTarget: String)

internal class RoomRoute(val surface: RoomSurface) {
    fun mentionSpace(target: String): String = "#$target"
}

internal val GroupRoom.route: RoomRoute get() = RoomRoute(RoomSurface(config.normalizedRoom))

internal val GroupRoom.houseStatus: String? get() = dispatchStatus

internal fun GroupRoom.memberFor(account: MuseAccount): RoomMember? = members.firstOrNull { it.account.id == account.id }

/** Members whose @mention is typed in [state], in typing order, each once. */
internal fun unifiedComposerSelections(state: String, members: List<RoomMember>): List<RoomMember> =
    ROOM_MENTION.findAll(state).map { it.groupValues[1] }.toList()
        .mapNotNull { handle -> members.firstOrNull { it.mention.equals(handle, ignoreCase = true) } }
        .distinct()

@Composable
internal fun <T> Flow<T>.collectAsStateRemember(scope: CoroutineScope): State<T?> =
    remember(this, scope) { stateIn(scope, SharingStarted.WhileSubscribed(), null) }.collectAsState()

// The space client only reads forward from a cursor, so older history comes with a full reload.
internal fun GroupRoom.loadOlderHistoryAsync() = refreshNow()

internal fun GroupRoom.reloadLocalHistoryAsync() = refreshNow()

/** Fetches messages newer than the ones held, without waiting for the next poll. */
internal fun GroupRoom.findHouseMessagesAsync() {
    scope.launch { fetchIncremental(initial = false) }
}

// A group room queues no agent commands for approval, so these have nothing to act on.
internal fun GroupRoom.approvePendingCommandsAsync() {}

internal fun GroupRoom.discardPendingCommandsAsync() {}

internal fun GroupRoom.assignUnresolvedPendingCommandsAsync() {}

internal fun GroupRoom.sendComposerAsync(result: String) {
    draft = result
    send()?.let { errorMessage = it }
}

internal fun GroupRoom.abortActiveGroupAsync() = cancelDispatch()

private fun GroupRoom.sendText(text: String): GroupDispatch {
    draft = text
    // Only the muses tagged in text receive it, not the ones still picked in the composer.
    selectedIds = emptySet()
    val refusal = send() ?: return GroupDispatch(text)
    errorMessage = refusal
    return GroupDispatch("")
}

/**
 * Asks everyone for more choices under the latest broadcast that carries a max_choice header.
 * Without such a broadcast nothing is sent.
 */
internal fun GroupRoom.generateMoreComposerChoicesAsync(): GroupDispatch {
    val header = messages.lastOrNull { it.role == "user" && it.mentions.isEmpty() && it.text.contains("max_choice", ignoreCase = true) }
        ?: return GroupDispatch("")
    return sendText("$ASCII_DEFAULT_SPACE_TOKEN Tambahkan pilihan baru dengan aturan max_choice yang sama:\n${header.text}")
}

/**
 * The last muse tagged in the composer receives the latest room answers of the other tagged muses
 * (the suppliers), followed by the untagged composer text. Fewer than two tagged muses send nothing.
 */
internal fun GroupRoom.shareBrainFromComposerSilentAsync(): GroupDispatch {
    val picked = unifiedComposerSelections(draft, members)
    if (picked.size < 2) return GroupDispatch("")
    val receiver = picked.last()
    val notes = picked.dropLast(1).joinToString("\n") { supplier ->
        val latest = messages.lastOrNull {
            it.role == "agent" && (it.sender.equals(supplier.account.label, ignoreCase = true) || it.sender.equals(supplier.mention, ignoreCase = true))
        }
        "- ${supplier.mention}: " + (latest?.text?.replace('\n', ' ')?.trim() ?: "(belum ada jawaban)")
    }
    val note = ROOM_MENTION.replace(draft, "").trim()
    return sendText("@${receiver.mention} Catatan dari muse lain:\n$notes" + if (note.isEmpty()) "" else "\n$note")
}

/** Lists the selected muses that still need a login before they can take part. */
internal fun GroupRoom.joinSelectedMembersToHouseAsync() {
    val missing = unifiedComposerSelections(draft, members).filterNot { it.hasSavedCookie }
    dispatchStatus = "Buka akun lalu login agar bisa ikut grup: " + missing.joinToString { it.account.label }
}
