/*
 * Starts one runAgentTurn per ready member on Dispatchers.Default and suspends until all of them
 * finish. Results come back in readyTargets order. Because coroutineScope is used, an exception in
 * one turn cancels the sibling turns and is rethrown to the caller.
 */
package com.evvitec.container

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun GroupRoom.runReadyTargetTurns(
    readyTargets: List<RoomMember>,
    bridge: SpaceWebViewBridge,
    config: SpaceConfig,
    roster: List<RoomMember>,
    snapshotMessages: List<SpaceMessage>,
    latestUserText: String,
    replyTo: SpaceMessage?,
    baselineIdForTurn: Long,
    failures: MutableList<String>
): List<Result<String>> =
    coroutineScope {
        // Every turn receives the same snapshotMessages list and the same shared failures list.
        readyTargets.map { member ->
            async(Dispatchers.Default) {
                runAgentTurn(
                    member = member,
                    bridge = bridge,
                    config = config,
                    roster = roster,
                    snapshotMessages = snapshotMessages,
                    latestUserText = latestUserText,
                    replyTo = replyTo,
                    baselineIdForTurn = baselineIdForTurn,
                    failures = failures
                )
            }
        }.awaitAll()
    }
