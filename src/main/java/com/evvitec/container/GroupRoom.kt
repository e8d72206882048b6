/*
 * Keeps Compose-observable state for a shared chat room stored behind a Cloudflare Worker client,
 * and relays user messages to chosen accounts through an optional web bridge. Polling pulls new
 * messages every second using lastMessageId as a cursor, merges only unseen ids and keeps the
 * newest 200. send() posts the user's text, adds the created message locally, then hands off to
 * launchParallelAgentRelay. That relay runs one coroutine per target; turns for the same account
 * run one at a time behind a mutex, and each response is posted back as an agent message.
 * Per-account counters and status text are turned into dispatchStatus and activeDispatchAccountIds
 * by publishAggregateStatus, and updateConfig or cancelDispatch resets them.
 */
package com.evvitec.container

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.evvitec.container.ui.MuseAccount
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * When webBridge is null, user messages are still posted, but no agent relay runs and
 * resendMessageToAgents does nothing.
 */
class GroupRoom(
    internal val scope: CoroutineScope,
    internal val spaceClient: CloudflareSpaceClient,
    private val webBridge: SpaceWebViewBridge? = null
) {
    /**
     * Loaded once at construction; only updateConfig replaces it.
     */
    var config by mutableStateOf(spaceClient.loadConfig())
        private set
    var members by mutableStateOf<List<RoomMember>>(emptyList())
        private set
    var messages by mutableStateOf<List<SpaceMessage>>(emptyList())
        internal set
    var draft by mutableStateOf("")
    /**
     * Holds account ids picked explicitly; syncAccounts and invalidate drop ids whose members are
     * gone.
     */
    var selectedIds by mutableStateOf<Set<String>>(emptySet())
    var replyingTo by mutableStateOf<SpaceMessage?>(null)
        private set
    var isTestingConnection by mutableStateOf(false)
        private set
    var connectionStatus by mutableStateOf<String?>(null)
        private set
    var isConnected by mutableStateOf(false)
        private set
    var isLoadingMessages by mutableStateOf(false)
        private set
    var isSending by mutableStateOf(false)
        private set
    var dispatchStatus by mutableStateOf<String?>(null)
        internal set
    var activeDispatchAccountIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var errorMessage by mutableStateOf<String?>(null)
        internal set
    /** Loading, error or connection text for the history header. */
    val historyStatusFlow: Flow<String?> = snapshotFlow { if (isLoadingMessages) "Memuat riwayat..." else errorMessage ?: connectionStatus }

    private var pollingJob: Job? = null
    private val activeDispatchJobs = CopyOnWriteArrayList<Job>()
    /**
     * Cursor for incremental fetches, set to the highest id held; resetting it to 0 forces a full
     * reload.
     */
    internal var lastMessageId: Long = 0L

    /**
     * One mutex per account id, shared by every relay, so two turns for one account never overlap;
     * cancelDispatch leaves these entries in place.
     */
    internal val accountMutexes = ConcurrentHashMap<String, Mutex>()
    /**
     * Incremented only after the account's mutex is taken, so a turn still waiting for the lock
     * does not count as active.
     */
    internal val activeTurnCounts = ConcurrentHashMap<String, AtomicInteger>()
    /**
     * Shown as dispatchStatus only when exactly one account is active.
     */
    internal val statusByAccount = ConcurrentHashMap<String, String>()
    fun isDispatchingAccount(accountId: String): Boolean = activeDispatchAccountIds.contains(accountId)

    /**
     * Rebuilds the roster and drops selections for accounts that no longer appear in it.
     */
    fun syncAccounts(accounts: List<MuseAccount>, cookieAccountIds: Set<String>) {
        members = buildRoomMembers(accounts, cookieAccountIds)
        val validIds = members.map { it.account.id }.toSet()
        selectedIds = selectedIds.intersect(validIds)
    }

    /**
     * Cancels in-flight relays and clears messages and the cursor, so nothing from the previous
     * room stays on screen. It then tests health asynchronously. onResult is called once with a
     * success flag and the status text.
     */
    fun updateConfig(newConfig: SpaceConfig, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        cancelDispatch()
        val saved = spaceClient.saveConfig(newConfig)
        config = saved
        messages = emptyList()
        lastMessageId = 0L
        errorMessage = null
        // An unconfigured room fails at once, without any network call.
        if (!saved.isConfigured) {
            isConnected = false
            connectionStatus = "URL Cloudflare Worker belum diisi"
            onResult(false, connectionStatus!!)
            return
        }
        isTestingConnection = true
        connectionStatus = "Menguji koneksi Space..."
        scope.launch {
            spaceClient.testHealth(saved)
                .onSuccess {
                    isTestingConnection = false
                    isConnected = true
                    connectionStatus = it
                    // After a successful health check, a full reload starts from cursor 0.
                    refreshNow()
                    onResult(true, it)
                }
                .onFailure {
                    isTestingConnection = false
                    isConnected = false
                    connectionStatus = it.localizedMessage ?: "Gagal terhubung ke Cloudflare Space"
                    onResult(false, connectionStatus!!)
                }
        }
    }

    /**
     * Keeps the current display name; updateConfig then clears the old room's history.
     */
    fun createNewPrivateRoom(onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        updateConfig(spaceClient.createFreshPrivateConfig(config.displayName), onResult)
    }

    fun startPolling() {
        if (!config.isConfigured) return
        // Prevents a second polling loop from stacking when startPolling is called again.
        if (pollingJob != null && pollingJob!!.isActive) return
        pollingJob = scope.launch {
            // The first fetch is a full load only if no messages are held yet.
            fetchIncremental(initial = messages.isEmpty())
            while (isActive) {
                // Polling delta tiap 1 detik
                delay(1_000L)
                fetchIncremental(initial = false)
            }
        }
    }

    fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    /**
     * Cancelling each parent relay job also cancels its per-target children.
     */
    fun cancelDispatch() {
        activeDispatchJobs.forEach { it.cancel() }
        activeDispatchJobs.clear()
        activeTurnCounts.clear()
        statusByAccount.clear()
        dispatchStatus = null
        activeDispatchAccountIds = emptySet()
    }

    fun refreshNow() {
        if (!config.isConfigured) return
        scope.launch {
            // The cursor is reset inside the coroutine, right before the full fetch.
            lastMessageId = 0L
            fetchIncremental(initial = true)
        }
    }

    /**
     * Makes up to four attempts (one plus three retries, 2 s apart). Retries of a delta fetch
     * re-read lastMessageId, so they use any cursor that moved in the meantime.
     */
    internal suspend fun fetchIncremental(initial: Boolean) {
        if (!config.isConfigured) return
        if (initial) isLoadingMessages = true
        val currentCursor = if (initial) 0L else lastMessageId
        var result = spaceClient.fetchMessages(config, currentCursor)
        var retryCount = 0
        while (result.isFailure && retryCount < 3) {
            retryCount++
            kotlinx.coroutines.delay(2_000L)
            result = spaceClient.fetchMessages(config, if (initial) 0L else lastMessageId)
        }
        // The loading flag clears only after every retry is done.
        if (initial) isLoadingMessages = false
        result.onSuccess { fetched ->
            isConnected = true
            // Clears only errors whose text matches one of these load or connection phrases, so
            // errors from send, delete or clear stay visible.
            if (errorMessage != null && (errorMessage!!.contains("memuat", ignoreCase = true) || errorMessage!!.contains("failed to connect", ignoreCase = true) || errorMessage!!.contains("Unable to resolve host", ignoreCase = true) || errorMessage!!.contains("timeout", ignoreCase = true))) {
                errorMessage = null
            }
            // A full load replaces the list. A delta merges only ids not already held and keeps
            // the last 200; for example, 199 held plus 3 unseen gives 202, so the oldest 2 are
            // dropped.
            if (initial) {
                messages = fetched
            } else if (fetched.isNotEmpty()) {
                val knownIds = messages.map { it.id }.toHashSet()
                val unseen = fetched.filter { it.id !in knownIds }
                if (unseen.isNotEmpty()) {
                    messages = (messages + unseen).takeLast(200)
                }
            }
            // If the list is empty, the previous cursor is kept.
            lastMessageId = messages.maxOfOrNull { it.id } ?: lastMessageId
        }.onFailure {
            // Failed delta polls are silent; only a failed full load marks the room disconnected
            // and sets an error.
            if (initial) {
                isConnected = false
                errorMessage = it.localizedMessage ?: "Gagal memuat pesan Space"
            }
        }
    }

    fun toggleMember(accountId: String) { selectedIds = if (accountId in selectedIds) selectedIds - accountId else selectedIds + accountId }
    fun insertMention(member: RoomMember) {
        selectedIds = selectedIds + member.account.id
        val current = draft
        // If the draft has an open mention query, that query is replaced and group 1 of the match
        // is kept in front. Otherwise the mention is appended after a space, so "hi" becomes "hi
        // @name ".
        val updated = if (ACTIVE_MENTION_QUERY.containsMatchIn(current)) {
            ACTIVE_MENTION_QUERY.replace(current) { match -> match.groupValues[1] + "@" + member.mention + " " }
        } else {
            val separator = if (current.isNotEmpty() && !current.endsWith(" ")) " " else ""
            current + separator + "@" + member.mention + " "
        }
        draft = updated
    }

    fun removeSelectedMember(member: RoomMember) {
        selectedIds = selectedIds - member.account.id
        // Matches the mention as a whole token, ignoring case; the lookahead leaves "@namex"
        // untouched. Runs of whitespace left behind are collapsed to one space.
        val tokenRegex = Regex("""(?i)(?:^|\s)@${Regex.escape(member.mention)}(?=\s|$)""")
        draft = tokenRegex.replace(draft, " ").replace(Regex("\\s{2,}"), " ").trimStart()
    }

    /**
     * Returns group 2 of the first query match in the draft, or null if there is none.
     */
    fun activeMentionQuery(): String? = ACTIVE_MENTION_QUERY.find(draft)?.groupValues?.get(2)
    fun dismissMentionQuery() { draft = ACTIVE_MENTION_QUERY.replace(draft, "").trimEnd() }
    /**
     * Returns the union of explicitly selected ids and members whose mention is typed in the
     * draft, compared in lowercase.
     */
    fun resolvedSelectedMembers(): List<RoomMember> {
        val typed = ROOM_MENTION.findAll(draft).map { it.groupValues[1].lowercase() }.toSet()
        return members.filter { it.account.id in selectedIds || it.mention in typed }
    }

    fun agentPromptFor(member: RoomMember): String = spaceClient.buildAgentInstructionPrompt(config, member)

    /**
     * Also selects the member matched to the message, so the reply is relayed to that agent.
     */
    fun startReplyTo(message: SpaceMessage): RoomMember? {
        replyingTo = message
        val matchedMember = findMemberForMessage(message)
        if (matchedMember != null) {
            selectedIds = selectedIds + matchedMember.account.id
        }
        return matchedMember
    }

    fun tagMemberOnlyFromMessage(message: SpaceMessage): RoomMember? {
        replyingTo = null
        val matchedMember = findMemberForMessage(message)
        return if (matchedMember != null) {
            selectedIds = selectedIds + matchedMember.account.id
            // The mention is added to the draft only if it is not already there, ignoring case.
            if (!draft.contains("@${matchedMember.mention}", ignoreCase = true)) {
                val separator = if (draft.isNotEmpty() && !draft.endsWith(" ")) " " else ""
                draft = draft + separator + "@" + matchedMember.mention + " "
            }
            matchedMember
        } else {
            // If no member matches, a bare "@" is added to open a mention query, unless one is
            // already open.
            if (activeMentionQuery() == null) {
                val separator = if (draft.isNotEmpty() && !draft.endsWith(" ")) " " else ""
                draft = draft + separator + "@"
            }
            null
        }
    }

    /**
     * Agent messages are matched by sender against label or mention. Other messages are matched by
     * their first mention only.
     */
    private fun findMemberForMessage(message: SpaceMessage): RoomMember? {
        return if (message.role == "agent") {
            members.firstOrNull { member ->
                member.account.label.equals(message.sender, ignoreCase = true) ||
                member.mention.equals(message.sender, ignoreCase = true)
            }
        } else {
            val mentionedHandle = message.mentions.firstOrNull()
            if (!mentionedHandle.isNullOrBlank()) {
                members.firstOrNull { it.mention.equals(mentionedHandle, ignoreCase = true) }
            } else {
                null
            }
        }
    }

    fun deleteMessage(message: SpaceMessage) {
        if (!config.isConfigured) return
        if (replyingTo?.id == message.id) {
            replyingTo = null
        }
        // Removes the message locally before the server confirms; on failure, a full refresh
        // restores the server's state.
        messages = messages.filter { it.id != message.id }
        // Captured so that a config change while the request runs does not send the delete to
        // another room.
        val activeConfig = config
        scope.launch {
            spaceClient.deleteMessage(activeConfig, message.id)
                .onFailure {
                    errorMessage = it.localizedMessage ?: "Gagal menghapus pesan"
                    refreshNow()
                }
        }
    }

    fun resendMessageToAgents(message: SpaceMessage) {
        if (!config.isConfigured || webBridge == null) return
        // Uses the message's stored mentions; if there are none, it parses @tags from the text. No
        // new user message is posted.
        val mentionedSet = if (message.mentions.isNotEmpty()) {
            message.mentions.map { it.lowercase() }.toSet()
        } else {
            ROOM_MENTION.findAll(message.text).map { it.groupValues[1].lowercase() }.toSet()
        }
        val targets = members.filter { it.mention.lowercase() in mentionedSet }
            .ifEmpty { members.filter { it.hasSavedCookie }.take(6).ifEmpty { members.take(1) } }
        if (targets.isEmpty()) return
        errorMessage = null
        launchParallelAgentRelay(
            activeConfig = config,
            targets = targets,
            roster = members,
            latestUserText = message.text,
            replyTo = null,
            afterMessageId = message.id
        )
    }

    fun clearReplyTarget() { replyingTo = null }

    fun clearHistory() {
        // Refuses while a send is running. The local list is cleared only after the server
        // confirms.
        if (!config.isConfigured || isSending) return
        cancelDispatch()
        replyingTo = null
        scope.launch {
            spaceClient.clearRoom(config)
                .onSuccess { messages = emptyList(); lastMessageId = 0L; errorMessage = null }
                .onFailure { errorMessage = it.localizedMessage ?: "Gagal membersihkan room" }
        }
    }

    fun invalidate(accountId: String) {
        if (accountId in activeDispatchAccountIds) {
            activeDispatchAccountIds = activeDispatchAccountIds - accountId
            // Removing the last active account cancels all dispatch work, including turns for
            // other queued targets.
            if (activeDispatchAccountIds.isEmpty()) cancelDispatch()
        }
        members = members.filterNot { it.account.id == accountId }
        selectedIds = selectedIds - accountId
    }

    /**
     * Returns a validation message synchronously, or null once the send is accepted; the network
     * result arrives later through state.
     */
    fun send(): String? {
        if (!config.isConfigured) return "Atur URL Cloudflare Space terlebih dahulu."
        if (isSending) return "Sedang mengirim pesan..."
        val inputText = draft.trim()
        if (inputText.isEmpty()) return "Tulis pesan terlebih dahulu."
        val taggedMembers = resolvedSelectedMembers()
        val targets = taggedMembers.ifEmpty { members.filter { it.hasSavedCookie }.take(6).ifEmpty { members.take(1) } }
        val replyTarget = replyingTo
        val mentions = taggedMembers.map { it.mention }
        val messageText = buildString {
            // Puts @tags for selected members that are not already typed in front of the text, so
            // "hello" with "ana" selected becomes "@ana hello".
            val missingTags = taggedMembers.filterNot { inputText.contains("@" + it.mention, ignoreCase = true) }.joinToString(" ") { "@" + it.mention }
            if (missingTags.isNotEmpty()) { append(missingTags).append(" ") }
            append(inputText)
        }
        // Only the posted text gets a one-line quote of the parent, up to 90 characters. The relay
        // gets messageText plus replyTarget separately.
        val displayText = if (replyTarget != null) {
            val snippet = replyTarget.text.replace('\n', ' ').trim().take(90)
            val parentTag = "↩ ${replyTarget.sender}: \"$snippet\""
            parentTag + "\n" + messageText
        } else {
            messageText
        }
        // Input is cleared before the post; on failure, the draft and reply target are restored.
        isSending = true
        errorMessage = null
        draft = ""
        selectedIds = emptySet()
        replyingTo = null
        val activeConfig = config
        // A snapshot of the roster, so roster changes during the post do not alter the relay.
        val currentRoster = members
        scope.launch {
            var result = spaceClient.postMessage(activeConfig, activeConfig.displayName, displayText, mentions, "user")
            var retryCount = 0
            // Up to four attempts, 2 s apart, before the failure is reported.
            while (result.isFailure && retryCount < 3) {
                retryCount++
                kotlinx.coroutines.delay(2_000L)
                result = spaceClient.postMessage(activeConfig, activeConfig.displayName, displayText, mentions, "user")
            }
            isSending = false
            result.onSuccess { created ->
                if (messages.none { it.id == created.id }) {
                    messages = (messages + created).takeLast(200)
                }
                lastMessageId = maxOf(lastMessageId, created.id)
                isConnected = true
                if (webBridge != null && targets.isNotEmpty()) {
                    // The relay starts only after the user message exists, so agents answer a
                    // posted message.
                    launchParallelAgentRelay(activeConfig, targets, currentRoster, messageText, replyTarget, created.id)
                }
            }.onFailure {
                draft = inputText
                replyingTo = replyTarget
                errorMessage = it.localizedMessage ?: "Gagal mengirim pesan ke Space"
            }
        }
        return null
    }

    internal fun publishAggregateStatus() {
        // Only counts above zero mark an account as active. Status lists only ids still present in
        // members.
        val activeIds = activeTurnCounts.entries.filter { it.value.get() > 0 }.map { it.key }.toSet()
        activeDispatchAccountIds = activeIds
        val activeMembers = members.filter { it.account.id in activeIds }
        dispatchStatus = when (activeMembers.size) {
            0 -> null
            1 -> {
                val single = activeMembers.first()
                statusByAccount[single.account.id] ?: ("${single.account.label} sedang menjawab...")
            }
            else -> "Berjalan paralel (${activeMembers.size} akun): ${activeMembers.joinToString(", ") { it.account.label }}"
        }
    }

    /**
     * Creates one parent job with a child per target. Accounts run in parallel, but turns for the
     * same account run one at a time.
     */
    private fun launchParallelAgentRelay(activeConfig: SpaceConfig, targets: List<RoomMember>, roster: List<RoomMember>, latestUserText: String, replyTo: SpaceMessage?, afterMessageId: Long) {
        val bridge = webBridge ?: return
        val job = scope.launch {
            runParallelAgentRelay(targets, afterMessageId, bridge, activeConfig, roster, latestUserText, replyTo)
        }
        // Tracked so cancelDispatch can cancel it; the job removes itself from the list when it
        // completes.
        activeDispatchJobs.add(job)
        job.invokeOnCompletion { activeDispatchJobs.remove(job) }
    }
}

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
