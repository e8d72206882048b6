/*
 * Runs a single member's turn while holding that account's mutex. The turn is dispatched through
 * the bridge, and each status change is written to statusByAccount and reported on the main
 * thread. The finished result is then published on Main, still inside the lock, so results for one
 * account are published in dispatch order. notifyTurnFinished runs on Main after every attempt.
 */
package com.evvitec.container

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun GroupRoom.runAgentTurn(
    member: RoomMember,
    bridge: SpaceWebViewBridge,
    config: SpaceConfig,
    roster: List<RoomMember>,
    snapshotMessages: List<SpaceMessage>,
    latestUserText: String,
    replyTo: SpaceMessage?,
    baselineIdForTurn: Long,
    failures: MutableList<String>
): Result<String> {
    // Turns of the same account run one at a time.
    val mutex = accountMutexes.computeIfAbsent(member.account.id) { Mutex() }
    try {
        return mutex.withLock {
            // The baseline is taken once the turn holds the lock, so an answer that an earlier turn
            // of this account posted meanwhile is not taken for this turn's own.
            val turnBaselineId = maxOf(lastMessageId, baselineIdForTurn)
            // dispatchTurn runs on the caller's dispatcher. Status reports are launched into scope
            // without being awaited, so one can still be pending when publishTurnResult runs.
            val turnResult =
                bridge.dispatchTurn(
                    member = member,
                    roomName = config.normalizedRoom,
                    allMembers = roster,
                    recentMessages = snapshotMessages,
                    latestUserText = latestUserText,
                    replyTo = replyTo,
                    onProgress = { status ->
                        statusByAccount[member.account.id] = status
                        scope.launch(Dispatchers.Main) { publishRoomStatus(this@runAgentTurn) }
                    }
                )
            withContext(Dispatchers.Main) {
                relayAgentTurn(
                    turnResult = turnResult,
                    room = this@runAgentTurn,
                    activeConfig = config,
                    member = member,
                    baselineIdForTurn = turnBaselineId,
                    failures = failures
                )
            }
        }
    } finally {
        // Runs in finally, so it also runs when dispatchTurn or publishTurnResult throws, and
        // NonCancellable lets it run when a failing sibling turn cancels this one.
        withContext(NonCancellable + Dispatchers.Main) { releaseAgentTurn(this@runAgentTurn, member) }
    }
}
