/*
 * Binds a GroupRoom to the shared UnifiedSessionPage by mapping room data and async room methods
 * onto the page's callbacks. The page holds one piece of local state, a localError message shown
 * in the houseBanner slot and cleared three seconds after it is set; most callbacks clear it
 * before acting. Tab actions return false to signal that they refused to run. Choice generation
 * returns its dispatch even when it failed. A reply swipe starts the reply, hands the replied-to
 * member's account to onWakeAccount, and moves focus to the composer. When there are no messages,
 * the page shows GroupRoomItem.
 */
package com.evvitec.container.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.evvitec.container.GroupRoom
import com.evvitec.container.SpaceConfig
import com.evvitec.container.SpaceMessage

import kotlinx.coroutines.delay

/**
 * Skin, sidebar, settings and edit callbacks are forwarded untouched. onOpenAccount reaches only
 * the member chips in the empty hint.
 */
@Composable
private fun GroupRoomPage(
    room: GroupRoom,
    onWakeAccount: (MuseAccount) -> Unit,
    onOpenAccount: (MuseAccount) -> Unit,
    skin: PortraitSkin,
    onSkinSelectorChange: (Boolean) -> Unit,
    onResetSkin: () -> Unit,
    onOpenSidebar: () -> Unit,
    onEditMessage: (SpaceMessage) -> Unit,
    onOpenSettings: () -> Unit
) {
    // A null value means no banner is shown.
    val localErrorState = remember { mutableStateOf<String?>(null) }
    var localError by localErrorState
    // The requester is remembered so the composer keeps the same instance across recompositions.
    // The reply callback wraps requestFocus in runCatching so that a failed focus request cannot
    // interrupt the reply.
    val composerFocusRequester = remember { FocusRequester() }
    if (localError != null) {
        // The timer is keyed on the message text, so a different message restarts the 3,000 ms
        // countdown, while setting the same text again does not extend it. If the message is
        // cleared early, this block leaves composition and the pending delay is cancelled.
        LaunchedEffect(localError) { delay(3_000); localError = null }
    }
    // True if any selected account maps to a member without a saved cookie, or to no member at
    // all, since a null lookup is not true. Example: selections A (cookie) and B (no cookie) give
    // true; A alone gives false. The value is computed during composition and read later by
    // onTabJoinHouse.
    val canJoinSelection = unifiedComposerSelections(
        state = room.composer.state,
        members = room.members
    ).any { room.memberFor(it.account)?.hasSavedCookie != true }

    UnifiedSessionPage(
        title = "Group room #${room.config.normalizedRoom}",
        roomLabel = room.route.mentionSpace(room.route.surface.defaultTarget),
        messages = room.messages,
        historyStatus = room.historyStatusFlow.collectAsStateRemember(room.scope),
        houseStatus = room.houseStatus,
        skin = skin,
        onChangeSkin = onSkinSelectorChange,
        onResetSkin = onResetSkin,
        onOpenSidebar = onOpenSidebar,
        onOpenSettings = onOpenSettings,
        onLoadOlder = room::loadOlderHistoryAsync,
        onEditMessage = onEditMessage,
        onReloadRoom = room::reloadLocalHistoryAsync,
        onFindRoom = room::findHouseMessagesAsync,
        composer = room.composer,
        onWakeAccount = onWakeAccount,
        localError = localErrorState,
        composerPlaceholder = "Group save-cookie: ketik @ untuk pilih akun target grup. Bisa lebih dari satu dan beda Spaces per akun; target awal $ASCII_DEFAULT_SPACE_TOKEN.",
        composerFocusRequester = composerFocusRequester,
        onApprovePendingCommands = room::approvePendingCommandsAsync,
        onDiscardPendingCommands = room::discardPendingCommandsAsync,
        onAssignUnresolvedCommands = room::assignUnresolvedPendingCommandsAsync,
        onReplyTo = { swipedMsg ->
            room.startReplyTo(swipedMsg)?.account?.let(onWakeAccount)
            runCatching { composerFocusRequester.requestFocus() }
            localError = null
        },
        onSend = { result ->
            localError = null
            room.sendComposerAsync(result)
            true
        },
        onAbortGroupTask = {
            localError = null
            room.abortActiveGroupAsync()
        },
        onGenerateMoreChoices = {
            localError = null
            val dispatch = room.generateMoreComposerChoicesAsync()
            if (dispatch.message.isBlank()) {
                // A blank dispatch message counts as failure and sets the banner, yet the dispatch
                // is still returned to the page.
                localError = "@All belum memiliki header max_choice resmi. Kirim broadcast awal dulu."
            }
            dispatch
        },
        onTabSendFromComposer = onTabSendFromComposer@{ result ->
            localError = null
            // The share reads its suppliers and receiver from the room's composer state, not from
            // result.
            val dispatch = room.shareBrainFromComposerSilentAsync()
            // A blank message means nothing was sent. The banner states the rule of at least one
            // supplier muse and exactly one receiver, and false tells the page the action was
            // refused.
            if (dispatch.message.isBlank()) {
                localError = "Share Brain ke muse lain membutuhkan minimal satu muse sebagai pemasok dan tepat satu muse sebagai penerima."
                return@onTabSendFromComposer false
            }
            true
        },
        onTabJoinHouse = onTabJoinHouse@{
            // If every selected target already has a saved cookie, there is no one to join, so the
            // tab reports false and shows why.
            if (!canJoinSelection) {
                localError = "Semua target group sudah punya cookie tersimpan."
                return@onTabJoinHouse false
            }
            localError = null
            // The join starts asynchronously; true only means it was started, not that it
            // finished.
            room.joinSelectedMembersToHouseAsync()
            true
        },
        tabActionLabels = GROUP_TAB_ACTION_LABELS,
        houseBanner = {
            localError?.let { errorText ->
                EditorialCard(containerColor = MuseColors.statusDangerBg, borderColor = MuseColors.statusDangerText.copy(alpha = 0.28f)) {
                    // The banner appears only while localError is set, so it vanishes when the
                    // three-second timer clears it.
                    Text(errorText, modifier = Modifier.padding(14.dp), style = MaterialTheme.typography.bodySmall, color = MuseColors.statusDangerText)
                }
            }
        },
        emptyHint = {
            GroupRoomItem(room, onOpenAccount)
        }
    )
}

/**
 * The group tab: polls the room while shown and holds the page's skin, member list, space settings
 * and message dialogs.
 */
@Composable
internal fun GroupRoomTab(room: GroupRoom, onWakeAccount: (MuseAccount) -> Unit, onOpenAccount: (MuseAccount) -> Unit) {
    var skin by remember { mutableStateOf(PortraitSkin.BULAT) }
    var choosingSkin by remember { mutableStateOf(false) }
    var showMembers by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<SpaceMessage?>(null) }
    val clipboard = LocalClipboardManager.current
    DisposableEffect(room) {
        room.startPolling()
        onDispose { room.stopPolling() }
    }
    GroupRoomPage(
        room, onWakeAccount, onOpenAccount, skin,
        onSkinSelectorChange = { choosingSkin = it },
        onResetSkin = { skin = PortraitSkin.BULAT },
        onOpenSidebar = { showMembers = true },
        onEditMessage = { editing = it },
        onOpenSettings = { showSettings = true }
    )
    if (choosingSkin) {
        AlertDialog(
            onDismissRequest = { choosingSkin = false },
            confirmButton = {},
            title = { Text("Skin potret") },
            text = {
                Column {
                    PortraitSkin.entries.forEach { option ->
                        TextButton(onClick = { skin = option; choosingSkin = false }) { Text(option.label) }
                    }
                }
            }
        )
    }
    editing?.let { message ->
        val actions = listOf(
            "Balas" to { room.startReplyTo(message)?.account?.let(onWakeAccount); Unit },
            "Kirim ulang ke agent" to { ResendMessageHandler(room)(message) },
            "Hapus" to { DeleteMessageHandler(room)(message) }
        )
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {},
            title = { Text(message.sender) },
            text = {
                Column {
                    actions.forEach { (label, action) -> TextButton(onClick = { action(); editing = null }) { Text(label) } }
                }
            }
        )
    }
    if (showMembers) {
        AlertDialog(
            onDismissRequest = { showMembers = false },
            confirmButton = { TextButton(onClick = { showMembers = false }) { Text("Tutup") } },
            title = { Text("Anggota grup") },
            text = {
                LazyColumn {
                    items(room.members, key = { it.account.id }) { member ->
                        SpaceAgentMemberRow(
                            member,
                            onCopyPrompt = { clipboard.setText(AnnotatedString(room.agentPromptFor(it))) },
                            onCopyAndOpen = { clipboard.setText(AnnotatedString(room.agentPromptFor(it))); showMembers = false; onOpenAccount(it.account) }
                        )
                    }
                }
            }
        )
    }
    if (showSettings) {
        var baseUrl by remember { mutableStateOf(room.config.baseUrl) }
        var roomName by remember { mutableStateOf(room.config.roomName) }
        var token by remember { mutableStateOf(room.config.token) }
        var displayName by remember { mutableStateOf(room.config.displayName) }
        AlertDialog(
            onDismissRequest = { showSettings = false },
            confirmButton = {
                TextButton(onClick = { room.updateConfig(SpaceConfig(baseUrl, roomName, token, displayName)) }) { Text("Simpan & tes") }
            },
            dismissButton = { TextButton(onClick = { showSettings = false }) { Text("Tutup") } },
            title = { Text("Pengaturan Space") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(baseUrl, { baseUrl = it }, label = { Text("URL Worker") }, singleLine = true)
                    OutlinedTextField(roomName, { roomName = it }, label = { Text("Room") }, singleLine = true)
                    OutlinedTextField(token, { token = it }, label = { Text("Token") }, singleLine = true)
                    OutlinedTextField(displayName, { displayName = it }, label = { Text("Nama tampilan") }, singleLine = true)
                    room.connectionStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MuseColors.textSecondary) }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        TextButton(onClick = { room.createNewPrivateRoom() }) { Text("Room baru") }
                        TextButton(onClick = { room.clearHistory() }) { Text("Bersihkan") }
                    }
                }
            }
        )
    }
}
