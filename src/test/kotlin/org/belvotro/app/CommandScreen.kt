package org.belvotro.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.AlarmClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.belvotro.app.stubs.MicrophoneStub
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.ShadowIdentity
import org.belvotro.app.stubs.StubGoogleAuthorization
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The command screen as a user reaches it from home, for the Command*Test classes (one test each: the app's
 * process-wide entry state is set up once per JVM).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowIdentity::class])
abstract class CommandScreen {
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val commandLog get() = StubServer.api.command.requests

    @Before fun start() { StubServer.start(); StubGoogleAuthorization.reset() }
    @After fun stop() = StubServer.stop()

    // ---- the screen as a user reaches and uses it ----

    /** Home's "음성 명령 · 문구 · 메모" row and the screen it starts, once its saved items have loaded. */
    protected fun openCommands(): CommandActivity {
        val home = RobolectricHost.startHome()
        click(home, "음성 명령 · 문구 · 메모")
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(CommandActivity::class.java.name, intent.component?.className)
        return show(intent)
    }

    protected fun show(intent: Intent): CommandActivity {
        val loads = StubServer.log.count { "/v1/command-data/" in it }
        return Robolectric.buildActivity(CommandActivity::class.java, intent).setup().get().also {
            // Loaded: the kind chips are pressable again.
            settle(10_000) { StubServer.log.count { "/v1/command-data/" in it } > loads && enabled(it, "문구") }
        }
    }

    /** Types [command] into the command field, runs it and waits for its result. */
    protected fun run(screen: Activity, command: String) {
        val sent = commandLog.size
        type(screen, "직접 명령", command)
        click(screen, "이 명령 실행")
        // Answered, and the screen has left "명령 준비 중" for the result.
        val done = { commandLog.size > sent && commandLog.last().getString("request_id") in StubServer.api.results &&
            "명령 준비 중" !in texts(screen) && "명령: ${command.trim()}" in texts(screen) }
        settle(10_000, done)
        assertTrue(texts(screen).toString(), done())
    }

    private fun root(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) root(view.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)
    private fun all(activity: Activity) = nodes(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
    private fun shows(node: SemanticsNode, text: String) = nodes(node).any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    /** The text field labelled [label]. */
    private fun field(activity: Activity, label: String) =
        all(activity).filter { it.config.getOrNull(SemanticsActions.SetText) != null && shows(it, label) }.minByOrNull { nodes(it).size }
            ?: error("no field \"$label\" among ${texts(activity)}")

    protected fun type(activity: Activity, label: String, text: String) {
        field(activity, label).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle(200)
    }

    protected fun fieldText(activity: Activity, label: String) = field(activity, label).config.getOrNull(SemanticsProperties.EditableText)?.text

    /** Whether a control showing [text] can be pressed. */
    protected fun enabled(activity: Activity, text: String) = all(activity).any {
        it.config.getOrNull(SemanticsActions.OnClick) != null && SemanticsProperties.Disabled !in it.config && shows(it, text)
    }

    /** Ticks the last checkbox on screen. */
    protected fun tickLast(activity: Activity) {
        all(activity).last { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }.config[SemanticsActions.OnClick].action!!.invoke()
        settle(200)
    }

    /** An app on the device that handles [intent] (a clock, a browser). */
    protected fun handles(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.handler"; name = "Handler"; applicationInfo = app.applicationInfo } })
}
