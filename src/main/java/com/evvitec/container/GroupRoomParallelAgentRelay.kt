/*
 * Runs one relay round for a group room. It first drops targets without a saved cookie, recording
 * one failure entry per dropped member. It then marks each remaining member's account as busy and
 * runs all their turns in parallel through runReadyTargetTurns. Every turn gets the same message
 * snapshot and baseline id, which each turn raises to the room's cursor once it holds its lock.
 * Collected failures are joined with " | " into errorMessage.
 */
package com.evvitec.container

import java.util.concurrent.atomic.AtomicInteger

internal suspend fun GroupRoom.runParallelAgentRelay(
    targets: List<RoomMember>,
    afterMessageId: Long,
    bridge: SpaceWebViewBridge,
    config: SpaceConfig,
    roster: List<RoomMember>,
    latestUserText: String,
    replyTo: SpaceMessage?,
) {
    val failures = mutableListOf<String>()

    val readyTargets = mutableListOf<RoomMember>()
    for (member in targets) {
        if (!member.hasSavedCookie) {
            failures += "${member.account.label} belum login di muse.ai"
            continue
        }
        readyTargets += member
    }
    // With an empty target list nothing changes, because errorMessage is only written when at
    // least one failure exists.
    if (readyTargets.isEmpty()) {
        if (failures.isNotEmpty()) errorMessage = failures.joinToString(" | ")
        return
    }

    // Copied once, so every parallel turn reads the same history even if messages grows during the
    // round.
    val snapshotMessages = messages.toList()
    // For example, lastMessageId 40 and afterMessageId 42 give a baseline of 42.
    val baselineIdForTurn = maxOf(lastMessageId, afterMessageId)

    // putIfAbsent keeps the current status of an account that is already mid-turn instead of
    // resetting it.
    readyTargets.forEach { member ->
        activeTurnCounts.computeIfAbsent(member.account.id) { AtomicInteger(0) }.incrementAndGet()
        statusByAccount.putIfAbsent(member.account.id, "Bangun...")
    }
    publishAggregateStatus()
    try {
        runReadyTargetTurns(
            readyTargets = readyTargets,
            bridge = bridge,
            config = config,
            roster = roster,
            snapshotMessages = snapshotMessages,
            latestUserText = latestUserText,
            replyTo = replyTo,
            baselineIdForTurn = baselineIdForTurn,
            failures = failures
        )
    } finally {
        // Runs in finally, so the aggregate status is republished even when a turn throws.
        publishAggregateStatus()
    }

    // Reached only when no turn threw.
    if (failures.isNotEmpty()) errorMessage = failures.joinToString(" | ")
}
