/*
 * Posts a successful agent reply to the Space only if no agent message from this member appeared
 * after the turn's baseline id, then merges the posted message into the room's local list. Turn or
 * posting errors become text in the shared failures list, and the original turnResult is returned
 * unchanged.
 */
package com.evvitec.container

import java.util.concurrent.CancellationException

internal suspend fun relayAgentTurn(
    turnResult: Result<String>,
    room: GroupRoom,
    activeConfig: SpaceConfig,
    member: RoomMember,
    baselineIdForTurn: Long,
    failures: MutableList<String>
): Result<String> {
    turnResult.onSuccess { reply ->
        // Cek dulu: kalau sudah ada pesan agent member ini ke Space sejak
        // baseline giliran, jangan posting lagi — kalau tidak, balasan akan
        // muncul dua kali.
        room.fetchIncremental(false)
        val alreadyPostedBySelf = room.messages.any {
            it.id > baselineIdForTurn && it.role == "agent" &&
                it.sender.equals(member.account.label, ignoreCase = true)
        }
        if (!alreadyPostedBySelf) {
            // Sinkronkan ke Space.
            val posted = room.spaceClient.postMessage(
                activeConfig,
                member.account.label,
                reply,
                emptyList(),
                "agent"
            )
            posted.onSuccess { relayed ->
                if (room.messages.none { it.id == relayed.id }) {
                    // Skips a duplicate id and keeps only the newest 200 messages.
                    room.messages = (room.messages + relayed).takeLast(200)
                }
                // maxOf keeps lastMessageId from moving backwards if the refresh already saw a
                // newer id.
                room.lastMessageId = maxOf(room.lastMessageId, relayed.id)
            }.onFailure {
                failures += "${member.account.label}: ${it.localizedMessage ?: "gagal simpan ke Space"}"
            }
        }
    }
    turnResult.onFailure {
        // Cancellation is rethrown, not recorded, so coroutine cancellation still propagates.
        if (it is CancellationException) throw it
        failures += it.localizedMessage ?: "${member.account.label} gagal menjawab"
    }
    return turnResult
}
