package org.belvotro.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.StubServer
import org.belvotro.app.stubs.VoiceApiStub

/** Steps the account and settings tests share: reaching their pages from home, and the inputs a finger gives. */
object AccountScreens {
    /** Home → Settings, signed in as ada@example.com ([account] may change the server's account first). */
    fun openSettings(account: (VoiceApiStub.Account) -> Unit = {}): MainActivity {
        StubServer.start()
        val activity = RobolectricHost.startHome(account = account)
        click(activity, activity.getString(R.string.ui_settings_7ea9))
        settle(300)
        return activity
    }

    /** Home → Settings → Manage account, with the account and plans loaded. */
    fun openAccountPage(account: (VoiceApiStub.Account) -> Unit = {}): MainActivity {
        val activity = openSettings(account)
        click(activity, activity.getString(R.string.design_account_manage))
        settle { activity.account.state.value.let { it.profile != null && it.plans != null && !it.busy } }
        settle(300)
        return activity
    }

    private fun root(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) root(view.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)

    /** Every window's Compose root: the activity's, dialogs', sheets' and popup menus'. */
    @Suppress("UNCHECKED_CAST")
    private fun all(activity: Activity): List<SemanticsNode> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        return (listOf(activity.window.decorView) + views).distinct().filter { it.isShown }.mapNotNull(::root)
            .flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    fun texts(activity: Activity) = all(activity).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    /** Presses the innermost enabled control showing [text], in whichever window it is. */
    fun press(activity: Activity, text: String) {
        val target = all(activity).filter { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null && SemanticsProperties.Disabled !in node.config && nodes(node).any { it.shows(text) }
        }.minByOrNull { nodes(it).size } ?: error("no enabled control shows \"$text\" among ${texts(activity)}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        settle(300)
    }

    private fun SemanticsNode.shows(text: String) = config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }

    /** Whether the control that shows [text] is marked selected, as a chip is. */
    fun selected(activity: Activity, text: String) = all(activity)
        .filter { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && nodes(n).any { it.shows(text) } }
        .minByOrNull { nodes(it).size }?.config?.getOrNull(SemanticsProperties.Selected)

    /** Types [value] into the text field labelled [label], as the keyboard would. */
    fun type(activity: Activity, label: String, value: String) {
        val field = all(activity).filter { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null && nodes(node).any { it.shows(label) }
        }.minByOrNull { nodes(it).size } ?: error("no text field labelled \"$label\"")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle(200)
    }

    /** The switch that shares the closest enclosing node with the text [title]. */
    fun switchOf(activity: Activity, title: String): SemanticsNode? = all(activity)
        .filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        .mapNotNull { switch ->
            generateSequence(switch.parent) { it.parent }.firstOrNull { p -> nodes(p).any { it.shows(title) } }?.let { switch to nodes(it).size }
        }.minByOrNull { it.second }?.first

    /** Flips the switch on the row titled [title]; fails when it is disabled. */
    fun toggle(activity: Activity, title: String) {
        val switch = switchOf(activity, title) ?: error("no switch by \"$title\"")
        check(SemanticsProperties.Disabled !in switch.config) { "the switch by \"$title\" is disabled" }
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        settle(200)
    }

    /** Moves the slider tagged [tag] to [value], as a drag that ends there. */
    fun slide(activity: Activity, tag: String, value: Float) {
        val slider = all(activity).firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag } ?: error("no slider $tag")
        slider.config[SemanticsActions.SetProgress].action!!.invoke(value)
        settle(200)
    }
}
