/*
 * Robolectric tests drive the accessibility service against a simulated EditText from another app.
 * The node's action listener applies set-text and set-selection requests to the node itself, so
 * each test can read the node's text afterwards. The base class builds that field and connects the
 * service with the field as the active window's root. It finds the service's overlay views through
 * the shadow window manager, keeping only views of the accessibility overlay type. Tests call
 * startWithMicrophone, field, service, a press or tap, ServiceHost.deliver or runStarted, then
 * speak, and compare the field with the results the stub server recorded.
 */
package org.belvotro.app

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.belvotro.app.stubs.AccessibilityStub
import org.belvotro.app.stubs.MicrophoneStub
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.ServiceHost
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The accessibility service over another app's focused text field: toolbar, dictation, voice edit, writing assist, screen commands. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AccessibilityStub::class])
abstract class AccessibilityCase {
    /**
     * Runs after every test, so no queued service or running stub server carries over into the
     * next test.
     */
    @After fun stop() { ServiceHost.reset(); StubServer.stop() }

    protected val app get() = RuntimeEnvironment.getApplication()

    /** Another app's focused text field, whose text follows ACTION_SET_TEXT and ACTION_SET_SELECTION as a real one would. */
    protected fun field(text: String, start: Int = text.length, end: Int = start): AccessibilityNodeInfo {
        val node = AccessibilityNodeInfo.obtain()
        node.packageName = "com.example.notes"
        node.className = "android.widget.EditText"
        node.isEditable = true
        node.isFocused = true
        node.isVisibleToUser = true
        node.text = text
        node.setTextSelection(start, end)
        node.setBoundsInScreen(Rect(0, 300, 1000, 400))
        // The listener returns true for every action, so actions other than set-text and
        // set-selection report success but leave the node unchanged.
        shadowOf(node).setOnPerformActionListener { action, args ->
            when (action) {
                AccessibilityNodeInfo.ACTION_SET_TEXT -> node.text = args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
                AccessibilityNodeInfo.ACTION_SET_SELECTION -> node.setTextSelection(
                    args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT),
                    args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT),
                )
            }
            true
        }
        return node
    }

    /** The service as the system connects it, with [root] as the active window and its field focused. */
    protected fun service(root: AccessibilityNodeInfo): VoiceAccessibilityService {
        val service = Robolectric.setupService(VoiceAccessibilityService::class.java)
        Shadow.extract<AccessibilityStub>(service).setRootInActiveWindow(root)
        // onServiceConnected is protected on AccessibilityService, so it is called by reflection
        // to run the same connection path the system would.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        // The focus event carries the field's package name; the settle call below then waits, with
        // the 1_000 passed to it, until at least one overlay is attached.
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED).apply { packageName = root.packageName })
        settle(1_000) { overlays(service).isNotEmpty() }
        return service
    }

    /** The windows the service shows over other apps (accessibility overlays). */
    protected fun overlays(service: VoiceAccessibilityService): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views
            .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY }

    /**
     * Returns the view and all of its descendants depth-first, each parent before its children;
     * press, shown and microphone search the overlays through this list.
     */
    protected fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    protected fun press(service: VoiceAccessibilityService, label: Int) {
        val text = app.getString(label)
        // Only clickable views with the label's content description count; first throws when none
        // matches, which fails the test.
        overlays(service).flatMap(::views).first { it.contentDescription == text && it.hasOnClickListeners() }.performClick()
    }

    /** The overlays' view showing [text] (a panel or options card button), if one does. */
    protected fun shown(service: VoiceAccessibilityService, text: String): TextView? =
        overlays(service).flatMap(::views).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

    protected fun tap(service: VoiceAccessibilityService, text: String) {
        // Waits until the button exists and is enabled; the !! below throws if it is still missing
        // after settle gives up.
        settle(5_000) { shown(service, text)?.isEnabled == true }
        shown(service, text)!!.performClick()
    }

    /** The toolbar's microphone button, whose accessibility actions expand the toolbar and whose long press opens its options. */
    protected fun microphone(service: VoiceAccessibilityService): View =
        overlays(service).flatMap(::views).first { it.contentDescription == app.getString(R.string.ui_start_voice_input_7cbf) }

    /** Runs what the toolbar's record action started: the trampoline activity, then the recording service. */
    protected fun runStarted() {
        // When no activity was started, the method returns before ServiceHost.deliver, so nothing
        // runs. Only the RecordStartActivity trampoline is built and set up.
        val intent = shadowOf(app).nextStartedActivity ?: return
        if (intent.component?.className == RecordStartActivity::class.java.name) Robolectric.buildActivity(RecordStartActivity::class.java, intent).setup()
        ServiceHost.deliver()
    }

    /** A returning user's home, with the microphone stand-in installed and its permission granted. */
    protected fun startWithMicrophone() {
        StubServer.start()
        MicrophoneStub.install()
        RobolectricHost.startHome()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    protected fun speak(service: VoiceAccessibilityService, until: () -> Boolean) {
        // Waits until the session is recording, lets it run, presses stop and delivers the service
        // work that stop started. It then waits, with 20_000, for the caller's own condition.
        settle(5_000) { Session.state.value.stage == Stage.RECORDING }
        settle(1_800)
        press(service, R.string.ui_stop_78c3)
        ServiceHost.deliver()
        settle(20_000, until)
    }
}

class AccessibilityTest : AccessibilityCase() {
    @Test fun toolbarDictatesIntoAnotherAppsFocusedField() {
        startWithMicrophone()
        val field = field("Note: ")
        val service = service(field)
        // single also asserts that exactly one overlay is shown.
        assertTrue(overlays(service).single() is CompactVoiceToolbar)
        press(service, R.string.ui_start_voice_input_7cbf)
        runStarted()
        speak(service) { Session.activeId == null }
        // single asserts the stub server holds exactly one result.
        val text = StubServer.api.results.values.single().getString("final_text")
        // The caret defaults to the end of "Note: ", so the dictated text is expected right after
        // it.
        assertEquals("Note: $text", field.text.toString())
        assertTrue(shadowOf(field).performedActions.contains(AccessibilityNodeInfo.ACTION_SET_TEXT))
    }
}

class VoiceEditTest : AccessibilityCase() {
    @Test fun toolbarEditReplacesTheSelectionByVoice() {
        startWithMicrophone()
        val field = field("Hello world", 6, 11)
        val service = service(field)
        // The expand action on the microphone shows the toolbar's further buttons, including voice
        // edit.
        microphone(service).performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND.id, null)
        press(service, R.string.voice_edit)
        settle(5_000) { Session.activeId != null }
        ServiceHost.deliver()
        speak(service) { shown(service, app.getString(R.string.voice_edit_apply))?.isEnabled == true }
        tap(service, app.getString(R.string.voice_edit_apply))
        // The result is picked by its processing_version; single asserts there is exactly one
        // voice-edit result.
        val edit = StubServer.api.results.values.single { it.optString("processing_version") == "voice-edits-v1" }
        val new = edit.getJSONArray("edits").getJSONObject(0).getString("new")
        // The edit ends (and its session with it) once the field confirmed the new text.
        settle(5_000) { Session.activeId == null }
        // The selection 6..11 is "world", so replacing it with the edit's new text keeps "Hello ".
        assertEquals("Hello $new", field.text.toString())
        assertEquals("world", StubServer.api.services.edits.single().getString("target"))
    }
}

class WritingAssistTest : AccessibilityCase() {
    // A phone-sized screen: the options card does not fit above or below the toolbar on Robolectric's default 320x470.
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun toolbarWritingAssistInsertsTheQuotedResult() {
        startWithMicrophone()
        val field = field("Dear team,\n")
        val service = service(field)
        // The long press waits until the service reports that writing is supported.
        settle(5_000) { service.writingSupported }
        microphone(service).performLongClick()
        tap(service, app.getString(R.string.model_lab_rewrite))
        settle(5_000) { Session.activeId != null }
        ServiceHost.deliver()
        speak(service) { service.writingController.state.value.candidate != null }
        // The quote shows while the enhanced run is under way; every state the panel renders is seen here.
        var quoted: Int? = null
        // Main.immediate lets the collector see each emitted state; quoted keeps the last non-null
        // quoteCredits.
        val watch = CoroutineScope(Dispatchers.Main.immediate)
        watch.launch { service.writingController.state.collect { state -> state.quoteCredits?.let { quoted = it } } }
        // Tapping this button starts the enhanced run that the next line waits for.
        tap(service, "더 정교하게\n추가 처리")
        settle(10_000) { service.writingController.state.value.let { it.enhanced && !it.busy } }
        // Cancels the collector so it does not outlive the test.
        watch.cancel()
        assertEquals(StubServer.api.services.quotes.single().getInt("estimated_credits"), quoted)
        tap(service, "적용")
        val written = StubServer.api.results.values.last { it.optString("processing_version") == "writing-assist-v1" }
        settle(5_000) { field.text.toString() != "Dear team,\n" }
        // The caret sits at the end of the original text, so the candidate is expected to be
        // appended after "Dear team,\n".
        assertEquals("Dear team,\n" + written.getString("candidate"), field.text.toString())
        assertEquals("enhanced", StubServer.api.services.writings.last().getString("quality"))
    }
}
