/*
 * Reads and presses the Compose screen for the model lab tests, across every window. It reaches
 * the window list through reflection on WindowManagerGlobal, finds the Compose root inside each
 * shown window, and walks its unmerged semantics tree in preorder. Text search, presses, checkbox
 * ticks and typing all work on that flat node list. Each action runs the node's semantics action
 * directly, then settles 300 ms so the UI catches up before the next read.
 */
package org.belvotro.app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.StubServer
import org.robolectric.RuntimeEnvironment

/** The screen as the model lab tests read and press it: every window (activity, dialogs, sheets and popups). */
internal object LabScreen {
    /**
     * Formats a string resource with the given arguments, as the app would show it.
     */
    fun s(id: Int, vararg args: Any): String = RuntimeEnvironment.getApplication().getString(id, *args)
    /**
     * Builds a new AppSettings on each read, over the app's stored settings.
     */
    val settings get() = AppSettings(RuntimeEnvironment.getApplication())
    val lab get() = StubServer.api.modelLab

    /**
     * Reads the private mViews list of every attached root view, including dialogs and popups.
     * toList() makes a copy, so windows opening during a walk do not change it.
     */
    private fun rootViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val field = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST") return (field.get(global) as List<View>).toList()
    }

    /**
     * Searches the view tree depth-first and returns the first Compose root, or null for windows
     * without Compose.
     */
    private fun composeRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) composeRoot(view.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * Adds nodes in preorder, so the list follows screen order, parents before children.
     */
    private fun walk(node: SemanticsNode, out: MutableList<SemanticsNode> = mutableListOf()): List<SemanticsNode> {
        out += node; node.children.forEach { walk(it, out) }; return out
    }

    /**
     * Skips hidden windows and uses the unmerged tree, so each text stays on its own node.
     */
    private fun nodes() = rootViews().filter { it.isShown }.mapNotNull(::composeRoot).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }

    /**
     * Returns the node's text parts, or an empty list when it has none.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /**
     * Keeps enabled clickable nodes with the text anywhere below them, then drops any that contain
     * another match. For a clickable card holding a matching button, only the button is kept.
     */
    private fun controls(text: String) = nodes().filter { node ->
        node.config.getOrNull(SemanticsActions.OnClick) != null && SemanticsProperties.Disabled !in node.config &&
            walk(node).any { text in it.texts() }
    }.let { found -> found.filter { outer -> found.none { it !== outer && it in walk(outer) } } }

    /** Presses the innermost enabled control showing [text]. */
    fun click(text: String) = clickNth(text, 0)

    /** Presses the [index]th (in screen order) innermost enabled control showing [text]. */
    fun clickNth(text: String, index: Int) {
        // Fails with the visible texts when there are not index + 1 matches.
        val found = controls(text)
        check(found.size > index) { "no enabled control #$index shows \"$text\" among ${texts()}" }
        found[index].config[SemanticsActions.OnClick].action!!.invoke()
        settle(300)
    }

    fun back(activity: MainActivity) {
        // Goes back through the dispatcher, so the screens' own back handlers run.
        activity.onBackPressedDispatcher.onBackPressed()
        settle(300)
    }

    /** Ticks the checkbox beside [text]: the last one before that text on screen. */
    fun check(text: String) {
        val all = nodes()
        // Is -1 when the text is absent; coercing it to 0 then leaves nothing before it, and the
        // call fails with the error.
        val at = all.indexOfFirst { text in it.texts() }
        // Takes the last toggleable node before the text in preorder, which is the checkbox that
        // comes just before it on screen.
        val box = all.take(at.coerceAtLeast(0)).lastOrNull { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            ?: error("no checkbox before \"$text\" among ${texts()}")
        box.config[SemanticsActions.OnClick].action!!.invoke()
        settle(300)
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String) {
        // first throws when no settable field has the label in its subtree.
        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null && walk(it).any { n -> label in n.texts() } }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle(300)
    }
}
