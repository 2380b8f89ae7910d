package org.belvotro.app

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.belvotro.app.stubs.MicrophoneStub
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

/**
 * The screen and the device for the voice pages: RecordingService runs on the intents the app starts it
 * with (as Android would deliver them), and controls are found by text or description, in the window or
 * the dialog on top, each pressed or typed into through its own semantics action.
 */
internal class VoiceDevice {
    private var service: ServiceController<RecordingService>? = null
    private var startId = 0

    /** Hands every intent the app sent to RecordingService on to it. */
    fun deliver() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            if (intent.component?.className != RecordingService::class.java.name) continue
            val s = service ?: Robolectric.buildService(RecordingService::class.java, intent).create().also { service = it }
            s.withIntent(intent).startCommand(0, ++startId)
        }
    }

    fun wait(ms: Long = 15_000, done: () -> Boolean) = settle(ms) { deliver(); done() }

    private fun root(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) root(view.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(node: SemanticsNode, out: MutableList<SemanticsNode> = mutableListOf()): List<SemanticsNode> {
        out += node; node.children.forEach { nodes(it, out) }; return out
    }

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun all(activity: Activity, dialogOnly: Boolean): List<SemanticsNode> {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        val views = if (dialogOnly) listOfNotNull(dialog) else listOfNotNull(activity.window.decorView, dialog)
        return views.mapNotNull(::root).onEach { it.measureAndLayoutForTest() }.flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun shows(node: SemanticsNode, label: String) = nodes(node).any { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == label }
    }

    /** Presses the innermost enabled control showing [label] (text or description); in the dialog only if [dialog]. */
    fun press(activity: Activity, label: String, dialog: Boolean = false) {
        val target = all(activity, dialog).filter {
            it.config.getOrNull(SemanticsActions.OnClick) != null && SemanticsProperties.Disabled !in it.config && shows(it, label)
        }.minByOrNull { nodes(it).size } ?: error("no enabled control shows \"$label\" among ${texts(activity)}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Types into the first text field (of the dialog if one shows). */
    fun type(activity: Activity, text: String) {
        val dialog = ShadowDialog.getLatestDialog()?.isShowing == true
        all(activity, dialog).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }

    /** What the text fields hold. */
    fun fields(activity: Activity) = all(activity, false).mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }

    /** Settings → Personalization and history → [row]. */
    fun openFromSettings(activity: Activity, row: String) {
        click(activity, activity.getString(R.string.ui_settings_7ea9)); settle(300)
        click(activity, activity.getString(R.string.ui_personalization_and_history_1b7d)); settle(300)
        click(activity, row); settle(1_000)
    }

    /** On the voice test page: Speak, let the microphone run [ms], Stop, and wait for the outcome. */
    fun speak(activity: Activity, ms: Long = 2_000) {
        click(activity, activity.getString(R.string.ui_speak_21e6))
        wait { Session.state.value.stage == Stage.RECORDING || Session.state.value.stage == Stage.ERROR }
        if (Session.state.value.stage != Stage.RECORDING) return
        wait(ms) { Session.state.value.stage != Stage.RECORDING }
        if (Session.state.value.stage == Stage.RECORDING) click(activity, activity.getString(R.string.ui_stop_recording_39d7))
        wait { Session.state.value.stage == Stage.IDLE || Session.state.value.stage == Stage.ERROR }
        settle(300)
    }
}

/** The in-app voice test records from the microphone through RecordingService and shows the server's transcript. One test a class, each in its own JVM (pom.xml): the app's process-wide objects start fresh. */
@RunWith(RobolectricTestRunner::class)
internal abstract class VoiceCase {
    protected val device = VoiceDevice()

    @Before fun start() {
        StubServer.start()
        MicrophoneStub.install()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }
    @After fun stop() = StubServer.stop()

    protected fun transcriptShown(a: Activity, heard: String = "\\d\\.\\d seconds at 440 hertz"): String {
        val result = Session.state.value.result ?: error("no result: ${texts(a)}")
        assertEquals(StubServer.api.results.getValue(result.requestId).getString("transcript"), result.transcript)
        assertTrue(result.transcript, result.transcript.matches(Regex("stand-in speech of $heard")))
        assertTrue(texts(a).toString(), a.getString(R.string.ui_recognized_text_6bc2, result.transcript) in texts(a))
        assertTrue(device.fields(a).toString(), StubServer.api.results.getValue(result.requestId).getString("final_text") in device.fields(a))
        return result.requestId
    }
}

internal class VoiceTest : VoiceCase() {
    /** A 16 kHz WAV of [seconds] of a [hertz] tone. */
    private fun tone(hertz: Int, seconds: Double): File {
        val n = (16_000 * seconds).toInt()
        val wav = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + 2 * n); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
            putInt(16_000); putInt(32_000); putShort(2); putShort(16); put("data".toByteArray()); putInt(2 * n)
            repeat(n) { putShort((8_000 * sin(2 * PI * hertz * it / 16_000)).toInt().toShort()) }
        }
        return File.createTempFile("tone", ".wav").apply { writeBytes(wav.array()); deleteOnExit() }
    }

    @Test fun standardDictationShowsTheServerTranscript() {
        // The microphone hears half a second of a 260 Hz tone, then silence, through one record.
        MicrophoneStub.install(tone(260, 0.5))
        val a = RobolectricHost.startHome()
        device.openFromSettings(a, a.getString(R.string.ui_history_4b0c))
        device.speak(a)
        transcriptShown(a, "0\\.5 seconds at 260 hertz")
        assertFalse(RobolectricHost.texts(a).toString(), a.getString(R.string.dictation_partial) in RobolectricHost.texts(a))
        assertTrue(StubServer.log.toString(), "POST voice-server.example/v1/dictations" in StubServer.log)
        assertEquals(1, MicrophoneStub.opened)
    }
}

internal class VoiceRealtimeTest : VoiceCase() {
    @Test fun realtimeDictationStreamsOverTheLiveSocket() {
        val a = RobolectricHost.startHome { it.plan = "pro" }
        device.openFromSettings(a, a.getString(R.string.ui_history_4b0c))
        click(a, a.getString(R.string.dictation_mode_title)); settle(1_000)
        click(a, a.getString(R.string.dictation_realtime)); settle(300)
        click(a, a.getString(R.string.model_picker_done)); settle(500)
        assertEquals("realtime", AppSettings(a).dictationMode)
        click(a, a.getString(R.string.ui_speak_21e6))
        device.wait { Session.state.value.partial.isNotBlank() }
        assertTrue(texts(a).toString(), a.getString(R.string.dictation_partial) in texts(a))
        click(a, a.getString(R.string.ui_stop_recording_39d7))
        device.wait { Session.state.value.stage == Stage.IDLE || Session.state.value.stage == Stage.ERROR }
        settle(300)
        val id = transcriptShown(a)
        assertEquals("realtime-cleanup-v1", StubServer.api.results.getValue(id).getString("processing_version"))
        assertTrue(StubServer.log.toString(), "GET voice-server.example/v1/live-dictations" in StubServer.log)
        assertFalse("POST voice-server.example/v1/dictations" in StubServer.log)
    }
}

internal class VoiceRefusalTest : VoiceCase() {
    /** Realtime needs an entitled plan; a refused dictation shows its message; no permission, no recording. */
    @Test fun refusalsShowTheirMessage() {
        val a = RobolectricHost.startHome()
        device.openFromSettings(a, a.getString(R.string.ui_history_4b0c))
        // Free plan: the picker offers no realtime and says why.
        click(a, a.getString(R.string.dictation_mode_title)); settle(1_000)
        assertTrue(texts(a).toString(), a.getString(R.string.dictation_plan_required) in texts(a))
        assertTrue(runCatching { click(a, a.getString(R.string.dictation_realtime)) }.isFailure)
        click(a, a.getString(R.string.model_picker_done)); settle(300)
        // A realtime choice kept from an earlier plan is refused before any socket opens.
        AppSettings(a).dictationMode = "realtime"; settle(300)
        device.speak(a)
        assertEquals(Stage.ERROR, Session.state.value.stage)
        assertTrue(texts(a).toString(), a.getString(R.string.dictation_plan_required) in texts(a))
        assertFalse("GET voice-server.example/v1/live-dictations" in StubServer.log)
        // Standard dictation without credits: the server refuses and the page says so.
        AppSettings(a).dictationMode = "standard"
        StubServer.api.accounts.getValue("ada@example.com").microcredits = 0
        settle(300)
        device.speak(a)
        assertEquals(Stage.ERROR, Session.state.value.stage)
        assertTrue(texts(a).toString(), a.getString(R.string.credits_insufficient) in texts(a))
        // Without the microphone permission a tap asks for it and starts no recording.
        device.deliver()
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        click(a, a.getString(R.string.ui_speak_21e6)); settle(300)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())
        assertNull(Session.activeId)
    }
}
