/*
 * The session page a room is shown on: a header with the room's menu, status lines and banner, the
 * message list (a long press edits a message, a sideways swipe replies to it), the reply preview,
 * @mention suggestions, the composer with its send and stop buttons, and the tab actions.
 */
package com.evvitec.container.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvitec.container.SpaceMessage

/** How sender portraits are drawn next to messages. */
enum class PortraitSkin(val label: String, val cornerPercent: Int) {
    /**
     * cornerPercent feeds RoundedCornerShape as a percentage of the 32dp portrait: 50 makes it a
     * circle, and 20 a rounded square.
     */
    BULAT("Bulat", 50),
    KOTAK("Kotak", 20)
}

/**
 * Everything about the room comes from composer.room: the reply target, the mention query, the
 * members, isSending and the active dispatches. The text field reads and writes composer.state.
 * The three suppressed command callbacks are accepted but never called here. The send and tab
 * callbacks return values, and this page ignores all of them.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun UnifiedSessionPage(
    title: String,
    roomLabel: String,
    messages: List<SpaceMessage>,
    historyStatus: State<String?>,
    houseStatus: String?,
    skin: PortraitSkin,
    onChangeSkin: (Boolean) -> Unit,
    onResetSkin: () -> Unit,
    onOpenSidebar: () -> Unit,
    onOpenSettings: () -> Unit,
    onLoadOlder: () -> Unit,
    onEditMessage: (SpaceMessage) -> Unit,
    onReloadRoom: () -> Unit,
    onFindRoom: () -> Unit,
    composer: GroupComposer,
    onWakeAccount: (MuseAccount) -> Unit,
    localError: MutableState<String?>,
    composerPlaceholder: String,
    composerFocusRequester: FocusRequester,
    // The group room has no command queue; these are kept for sessions that have one.
    @Suppress("UNUSED_PARAMETER") onApprovePendingCommands: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onDiscardPendingCommands: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onAssignUnresolvedCommands: () -> Unit,
    onReplyTo: (SpaceMessage) -> Unit,
    onSend: (String) -> Boolean,
    onAbortGroupTask: () -> Unit,
    onGenerateMoreChoices: () -> GroupDispatch,
    onTabSendFromComposer: (String) -> Boolean,
    onTabJoinHouse: () -> Boolean,
    tabActionLabels: TabActionLabels,
    houseBanner: @Composable () -> Unit,
    emptyHint: @Composable LazyItemScope.() -> Unit
) {
    // The room is read once per composition, and every later room read goes through this
    // reference.
    val room = composer.room
    // Remembering the list state keeps the scroll position across recompositions, which lets the
    // effect below jump to the last message.
    val listState = rememberLazyListState()
    // This flag is local to the page, so the menu's open state lives only as long as this
    // composition.
    var menuOpen by remember { mutableStateOf(false) }
    // Follows the newest message.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }

    // Only the message list gets weight(1f) further down, so the header, status lines and composer
    // keep their natural height and the list takes what is left.
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onOpenSidebar) { Icon(Icons.Rounded.Menu, "Anggota grup", tint = MuseColors.navIconActive) }
            // The weighted title column pushes the menu button to the right edge.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold), color = MuseColors.textPrimary)
                Text(roomLabel, style = MaterialTheme.typography.labelSmall, color = MuseColors.textSecondary)
            }
            // Wrapping the button and the menu in one Box anchors the dropdown to the button.
            Box {
                IconButton(onClick = { menuOpen = true }) { Icon(Icons.Rounded.MoreVert, "Menu room", tint = MuseColors.navIconActive) }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Items appear in this list's order. Each click closes the menu first and then
                    // runs its action. "Ganti skin" is the one entry that passes an argument,
                    // true.
                    listOf(
                        "Muat pesan lama" to onLoadOlder,
                        "Muat ulang room" to onReloadRoom,
                        "Cari pesan baru" to onFindRoom,
                        "Ganti skin" to { onChangeSkin(true) },
                        "Skin bawaan" to onResetSkin,
                        "Pengaturan Space" to onOpenSettings
                    ).forEach { (label, action) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen = false; action() })
                    }
                }
            }
        }
        // Reading historyStatus.value here makes the page recompose when it changes. Null entries
        // are dropped, so zero, one or two status lines appear, with history first.
        listOfNotNull(historyStatus.value, houseStatus).forEach {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MuseColors.textSecondary)
        }
        // The banner slot is drawn between the status lines and the list, so it stays visible
        // while messages scroll.
        houseBanner()

        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The hint is the list's only item when there are no messages. It receives the
            // LazyItemScope, so it can use item modifiers.
            if (messages.isEmpty()) item { emptyHint() }
            // Keying by id keeps each row's remembered drag amount with its message when messages
            // are inserted. Ids must be unique within the list, because LazyColumn throws on
            // duplicate keys.
            items(messages, key = { it.id }) { message ->
                var dragged by remember { mutableStateOf(0f) }
                // combinedClickable needs an onClick, so a plain tap is given an empty one. Only a
                // long press does anything: it edits the message.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .combinedClickable(onClick = {}, onLongClick = { onEditMessage(message) })
                        .pointerInput(message.id) {
                            // dragged sums the signed horizontal movement and is reset after every
                            // drag end. Only a net rightward drag beyond 80dp replies: 50dp plus
                            // 40dp right gives 90dp and replies, while 100dp right then 30dp left
                            // gives 70dp and does not. Keying pointerInput on message.id restarts
                            // the detector if the row's message changes.
                            detectHorizontalDragGestures(
                                onDragEnd = { if (dragged > 80.dp.toPx()) onReplyTo(message); dragged = 0f },
                                onHorizontalDrag = { _, amount -> dragged += amount }
                            )
                        },
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The portrait's corner rounding comes from the chosen skin. Messages whose
                    // role is exactly "user" get the accent colour, and every other role gets the
                    // soft surface.
                    Box(
                        Modifier.size(32.dp).clip(RoundedCornerShape(skin.cornerPercent))
                            .background(if (message.role == "user") MuseColors.accent else MuseColors.surfaceSoft),
                        contentAlignment = Alignment.Center
                    ) {
                        // Shows the sender's first character upper-cased; an empty sender leaves
                        // the portrait blank.
                        Text(
                            message.sender.take(1).uppercase(),
                            color = if (message.role == "user") MuseColors.inkOnAccent else MuseColors.textPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // weight(1f) makes long message text wrap within the width the portrait
                    // leaves.
                    Column(Modifier.weight(1f)) {
                        Text(message.sender, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold), color = MuseColors.textPrimary)
                        Text(message.text, style = MaterialTheme.typography.bodyMedium, color = MuseColors.textPrimary)
                    }
                }
            }
        }

        // The reply preview is shown only while the room has a message being replied to.
        room.replyingTo?.let { ReplyPreview(room, it) }
        // Suggestions appear only while the room reports an active mention query.
        room.activeMentionQuery()?.let { query ->
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Members are matched by a case-insensitive prefix of their mention, so an empty
                // query matches every member. Each chip's click is handled by an
                // InsertMentionHandler built from the room, that member, the wake callback and the
                // shared error state.
                room.members.filter { it.mention.startsWith(query, ignoreCase = true) }.forEach { member ->
                    AssistChip(onClick = InsertMentionHandler(room, member, onWakeAccount, localError), label = { Text("@${member.mention}") })
                }
            }
        }
        // The field is bound both ways to composer.state. Text beyond five lines scrolls inside
        // the field instead of growing it.
        OutlinedTextField(
            value = composer.state,
            onValueChange = { composer.state = it },
            modifier = Modifier.fillMaxWidth().focusRequester(composerFocusRequester),
            placeholder = { Text(composerPlaceholder, style = MaterialTheme.typography.bodySmall) },
            maxLines = 5
        )
        // The action row scrolls sideways, so all the chips stay reachable on narrow screens.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Sending is disabled while the room is sending. onSend's Boolean result is discarded
            // here.
            Button(onClick = { onSend(composer.state) }, enabled = !room.isSending) { Text("Kirim") }
            // Stop appears only while at least one account is still dispatching.
            if (room.activeDispatchAccountIds.isNotEmpty()) {
                OutlinedButton(onClick = onAbortGroupTask) { Text("Stop") }
            }
            // The tab actions all read or act on the current composer text or room, and their
            // results are discarded, like onSend's.
            AssistChip(onClick = { onTabSendFromComposer(composer.state) }, label = { Text(tabActionLabels.sendFromComposer) })
            AssistChip(onClick = { onTabJoinHouse() }, label = { Text(tabActionLabels.joinHouse) })
            AssistChip(onClick = { onGenerateMoreChoices() }, label = { Text(tabActionLabels.moreChoices) })
        }
    }
}
