// Stands in for the device screen under Robolectric (the app's host here): settles the main looper
// while the app's background work talks to the stand-in servers, reads the texts Compose shows,
// presses a control through its click action or a touch where it is drawn, and draws a window to PNG. Used by StartApp and tests.
package org.belvotro.app.stubs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.belvotro.app.AppEntry
import org.belvotro.app.AppSettings
import org.belvotro.app.BuildConfig
import org.belvotro.app.EntryPage
import org.belvotro.app.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

object RobolectricHost {
    /**
     * Animations off, as on a test device: an endless animation (a progress bar) would otherwise keep
     * the paused main looper busy for ever.
     */
    fun animationsOff() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        Settings.Global.putFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    /** Runs the main looper in steps until [done] holds or [timeoutMs] passes; background threads run meanwhile. */
    fun settle(timeoutMs: Long = 5_000, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(20)
        }
    }

    private fun root(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) root(view.getChildAt(i))?.let { return it }
        return null
    }

    /** The Compose roots on screen: the activity's window, then a dialog's if one shows. */
    private fun roots(activity: Activity): List<ViewRootForTest> =
        listOfNotNull(root(activity.window.decorView), ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::root))

    private fun nodes(node: SemanticsNode, out: MutableList<SemanticsNode> = mutableListOf()): List<SemanticsNode> {
        out += node; node.children.forEach { nodes(it, out) }; return out
    }

    // Measured first, as a frame would: lazy lists compose their items only while measuring.
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun all(activity: Activity) = roots(activity).onEach { it.measureAndLayoutForTest() }.flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

    fun texts(activity: Activity): List<String> =
        all(activity).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    /** Presses the enabled control that shows [text] (the innermost one, as a finger would). */
    fun click(activity: Activity, text: String) {
        val target = all(activity).filter { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null && SemanticsProperties.Disabled !in node.config &&
                nodes(node).any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        }.minByOrNull { nodes(it).size } ?: error("no enabled control shows \"$text\" among ${texts(activity)}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Where the first node showing [label] (a text or a description) lies in the activity's window. */
    fun bounds(activity: Activity, label: String): Rect = all(activity).first { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } || label in node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }.boundsInWindow

    /** A finger's tap at the centre of [label]: unlike [click], it reaches whatever is drawn on top there. */
    fun tap(activity: Activity, label: String) {
        val at = bounds(activity, label).center
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.x, at.y, 0))
        settle(300)
    }

    /** Scrolls what scrolls on screen to its end, as long swipes would. */
    fun scrollToEnd(activity: Activity) = all(activity).forEach { it.config.getOrNull(SemanticsActions.ScrollBy)?.action?.invoke(0f, 1e6f) }.also { settle(300) }

    /**
     * A returning user: [email]'s account on the API stand-in (made with its token, consented; [account]
     * may change its role, plan or credits), signed in on this device with the intro and keyboard guide
     * done, the installed app signed by the stand-in app key (StubAppKey), and no newer release offered unless
     * [offerUpdate]. Starts MainActivity (with [intent], if given) and waits until its home has connected
     * (the readiness check answered). Call StubServer.start() first.
     */
    fun startHome(email: String = "ada@example.com", offerUpdate: Boolean = false, intent: Intent? = null, account: (VoiceApiStub.Account) -> Unit = {}): MainActivity {
        animationsOff()
        val app = RuntimeEnvironment.getApplication()
        val token = StubServer.api.issueToken(email)
        val user = StubServer.api.accounts.getValue(email).also(account)
        AppSettings(app).apply { this.token = token; authMode = "account"; accountId = user.id; introCompleted = true }
        app.getSharedPreferences("keyboard_onboarding_v1", Context.MODE_PRIVATE).edit().putString("status", "done").commit()
        StubAppKey.recordInstalled(app)
        if (!offerUpdate) StubServer.updates.versionCode = BuildConfig.VERSION_CODE.toLong()
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val ready = "GET ${StubServer.API.removePrefix("https://")}/v1/readiness"
        settle(15_000) { AppEntry.state.value == EntryPage.HOME && ready in StubServer.log }
        check(ready in StubServer.log) { "home did not connect: ${AppEntry.state.value} ${texts(activity)}" }
        settle(500)
        return activity
    }

    fun png(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
