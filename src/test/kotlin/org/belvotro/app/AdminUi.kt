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
import org.robolectric.shadows.ShadowDialog

/** What the admin and support tests do on screen besides RobolectricHost.click: tick a control by its spoken label, type into a field by its label. */
internal object AdminUi {
    private fun root(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) root(view.getChildAt(i))?.let { return it }
        return null
    }

    private fun tree(node: SemanticsNode, out: MutableList<SemanticsNode> = mutableListOf()): List<SemanticsNode> {
        out += node; node.children.forEach { tree(it, out) }; return out
    }

    private fun all(activity: Activity) =
        listOfNotNull(root(activity.window.decorView), ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::root))
            .flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }

    /** Presses the first enabled control announced as [description] (a checkbox or radio button). */
    fun press(activity: Activity, description: String) {
        val node = all(activity).firstOrNull {
            it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(description) &&
                it.config.getOrNull(SemanticsActions.OnClick) != null && SemanticsProperties.Disabled !in it.config
        } ?: error("no enabled control announced as \"$description\"")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle(300)
    }

    /** Replaces the text of the enabled field labelled [label]. */
    fun type(activity: Activity, label: String, value: String) {
        val node = all(activity).filter { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null && SemanticsProperties.Disabled !in n.config &&
                tree(n).any { t -> t.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        }.minByOrNull { tree(it).size } ?: error("no field labelled \"$label\" among ${RobolectricHost.texts(activity)}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle(300)
    }

    fun tap(activity: Activity, text: String) { click(activity, text); settle(300) }

    /** Settings, then one of its pages. */
    fun settings(activity: MainActivity, page: Int) {
        tap(activity, activity.getString(R.string.preview_bar_settings))
        tap(activity, activity.getString(page))
    }

    /** An operator's home, its model policy loaded, then the admin page [title] under Advanced features. */
    fun open(title: Int): MainActivity {
        val activity = RobolectricHost.startHome("ops@example.com") { it.role = "operator" }
        settle { activity.modelLab.state.value.run { policy?.canManage == true && !loadingModels } }
        settings(activity, R.string.ui_advanced_features)
        tap(activity, activity.getString(title))
        return activity
    }
}

internal object SupportUi {
    /** [email]'s home with [role], then Settings › Account and app › Help and feedback. */
    fun open(email: String, role: String): MainActivity {
        val activity = RobolectricHost.startHome(email) { it.role = role }
        settle { activity.account.state.value.profile != null }
        AdminUi.settings(activity, R.string.ui_account_and_app_9438)
        AdminUi.tap(activity, activity.getString(R.string.design_support_title))
        return activity
    }
}
