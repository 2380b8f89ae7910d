package org.belvotro.app

import android.Manifest
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.util.Locale
import org.belvotro.app.stubs.MicrophoneStub
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.StubServer
import org.belvotro.app.stubs.VoiceApiStub
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/** The conversation screen as a user reaches it: home's "Conversation" entry, microphone allowed, voices installed. */
object ConversationHost {
    fun open(before: () -> Unit = {}, account: (VoiceApiStub.Account) -> Unit = {}): ActivityController<ConversationActivity> {
        StubServer.start()
        MicrophoneStub.install()
        val home = RobolectricHost.startHome(account = account)
        shadowOf(home.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        listOf(Locale.KOREAN, Locale.US, Locale.JAPANESE).forEach(ShadowTextToSpeech::addLanguageAvailability)
        before()
        click(home, home.getString(R.string.design_conversation_page))
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, intent.component?.className)
        val controller = Robolectric.buildActivity(ConversationActivity::class.java, intent).setup()
        // The device's speech engine reports that it is ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        settle { "GET voice-server.example/v1/conversation-modes" in StubServer.log }
        settle(300)
        return controller
    }

    /** Leaves the screen (its onStop ends the conversation) and stops the stand-ins. */
    fun close(controller: ActivityController<ConversationActivity>?) {
        runCatching { controller?.pause()?.stop()?.destroy() }
        StubServer.stop()
    }

    private fun root(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) root(view.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)

    /** Nodes of every window on screen, popup menus included. */
    private fun windows(): List<SemanticsNode> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        return ReflectionHelpers.getField<List<View>>(global, "mViews").toList().mapNotNull(::root)
            .flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun shows(node: SemanticsNode, text: String) =
        nodes(node).any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    /** Presses the menu item showing [text] in an open popup menu. */
    fun menu(text: String) {
        val item = windows().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && shows(it, text) }
            .minByOrNull { nodes(it).size } ?: error("no menu item \"$text\"")
        check(SemanticsProperties.Disabled !in item.config) { "menu item \"$text\" is disabled" }
        item.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Whether the popup menu item showing [text] is enabled. */
    fun menuEnabled(text: String) = windows().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && shows(it, text) }
        .minByOrNull { nodes(it).size }?.let { SemanticsProperties.Disabled !in it.config } ?: error("no menu item \"$text\"")

    /** Texts in popup menus too. */
    fun allTexts() = windows().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
}
