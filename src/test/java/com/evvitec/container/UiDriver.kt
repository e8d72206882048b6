/*
 * Test helper: starts MainActivity under Robolectric and reads or acts on its Compose semantics
 * tree by visible text, the way a user sees the screen.
 */
package com.evvitec.container

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import kotlinx.coroutines.awaitCancellation
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
class UiDriver {
    // Infinite animations (spinners, a popup's position polling) would keep the looper busy forever.
    private object NoInfiniteAnimations : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
    }

    init {
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(NoInfiniteAnimations) }
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()

    init { settle() }

    fun settle(ms: Long = 500) {
        // Compose lays out on draw, which Robolectric never does; measure each root as a frame would.
        repeat((ms / 50).toInt()) {
            Thread.sleep(10) // lets the app's network threads answer in real time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            allRoots().forEach { it.measureAndLayoutForTest() }
        }
    }

    /** [view] and every view under it, parents before their children. */
    fun allViews(view: View): List<View> =
        listOf(view) + (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } }.orEmpty()

    inline fun <reified T> viewsOf(view: View): List<T> = allViews(view).filterIsInstance<T>()

    // The activity's window and every dialog window.
    private fun allRoots(): List<ViewRootForTest> =
        WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.mapNotNull { wm.getRootView(it) } }.flatMap { viewsOf<ViewRootForTest>(it) }

    private fun nodes(): List<SemanticsNode> {
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return allRoots().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun textOf(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)))
            .joinToString(" ") { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().joinToString(" ")

    fun texts(): List<String> = nodes().map(::textOf).filter { it.isNotBlank() }

    fun screen(): String = texts().joinToString(" | ")

    private fun find(text: String): SemanticsNode =
        nodes().let { all -> all.lastOrNull { textOf(it) == text } ?: all.lastOrNull { textOf(it).contains(text) } } ?: error("\"$text\" not on screen: ${screen()}")

    /** The node showing [text], or the nearest node above it, that holds [key]. */
    private fun <T> withAction(text: String, key: SemanticsPropertyKey<T>): SemanticsNode =
        checkNotNull(generateSequence(find(text)) { it.parent }.firstOrNull { it.config.getOrNull(key) != null }) { "\"$text\" has no ${key.name}" }

    /** Taps the nearest clickable node around the last node showing [text]. */
    fun tap(text: String) {
        val node = withAction(text, SemanticsActions.OnClick)
        // A disabled control ignores the tap, as it does for a user.
        if (node.config.getOrNull(SemanticsProperties.Disabled) == null) node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Replaces the text of the editable field that shows [label] (its label or placeholder). */
    fun type(label: String, value: String) {
        withAction(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    /** Flips the first switch that follows the text [label] on screen. */
    fun toggle(label: String) {
        val all = nodes()
        val labelId = find(label).id
        val switch = all.drop(all.indexOfFirst { it.id == labelId }).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun has(text: String): Boolean = texts().any { it.contains(text) }

    /** First start: picks the light theme, closes the support popup and opens the three join links. */
    fun passStartDialogs() {
        listOf("Terang", "Nanti saja", "Channel Telegram", "Grup diskusi", "Grup WhatsApp", "Lanjut").forEach(::tap)
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
    }
}
