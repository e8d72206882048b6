/*
 * Turns accounts into room members with unique mention names, and defines the regexes that find
 * mention tokens in text.
 */
package com.evvitec.container

import com.evvitec.container.ui.MuseAccount

/** Membangun daftar member dengan nama mention unik. */
fun buildRoomMembers(accounts: List<MuseAccount>, cookieAccountIds: Set<String>): List<RoomMember> {
    val used = mutableSetOf<String>()
    return accounts.map { account ->
        val base =
            account.label.lowercase()
                .replace(Regex("[^a-z0-9]+"), "-")
                .trim('-')
                .ifEmpty { "muse" }
        var mention = base
        var suffix = 2
        // A taken name makes add return false, so the next try appends a suffix: labels "Muse!"
        // and "Muse" both reduce to "muse", and the second becomes "muse-2".
        while (!used.add(mention)) {
            mention = "$base-$suffix"
            suffix++
        }
        RoomMember(account, mention, account.id in cookieAccountIds)
    }
}

// Mencari @mention yang sedang diketik (untuk autocomplete) dan semua @token.
val ROOM_MENTION = Regex("(?<![\\p{L}\\p{N}_@])@([a-zA-Z0-9_-]+)")
val ACTIVE_MENTION_QUERY = Regex("(^|\\s)@([a-zA-Z0-9_-]*)$")
