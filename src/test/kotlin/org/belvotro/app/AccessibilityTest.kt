package org.belvotro.app

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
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
class AccessibilityTest {
    @After fun stop() { ServiceHost.reset(); StubServer.stop() }

    private val app get() = RuntimeEnvironment.getApplication()

    /** Another app's focused text field, whose text follows ACTION_SET_TEXT and ACTION_SET_SELECTION as a real one would. */
    private fun field(text: String, start: Int = text.length, end: Int = start): AccessibilityNodeInfo {
        val node = AccessibilityNodeInfo.obtain()
        node.packageName = "com.example.notes"
        node.className = "android.widget.EditText"
        node.isEditable = true
        node.isFocused = true
        node.isVisibleToUser = true
        node.text = text
        node.setTextSelection(start, end)
        node.setBoundsInScreen(Rect(0, 300, 1000, 400))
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
    private fun service(root: AccessibilityNodeInfo): VoiceAccessibilityService {
        val service = Robolectric.setupService(VoiceAccessibilityService::class.java)
        Shadow.extract<AccessibilityStub>(service).setRootInActiveWindow(root)
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED).apply { packageName = root.packageName })
        settle(1_000) { overlays(service).isNotEmpty() }
        return service
    }

    /** The windows the service shows over other apps (accessibility overlays). */
    private fun overlays(service: VoiceAccessibilityService): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views
            .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun press(service: VoiceAccessibilityService, label: Int) {
        val text = app.getString(label)
        overlays(service).flatMap(::views).first { it.contentDescription == text && it.hasOnClickListeners() }.performClick()
    }

    /** Runs what the toolbar's record action started: the trampoline activity, then the recording service. */
    private fun runStarted() {
        val intent = shadowOf(app).nextStartedActivity ?: return
        if (intent.component?.className == RecordStartActivity::class.java.name) Robolectric.buildActivity(RecordStartActivity::class.java, intent).setup()
        ServiceHost.deliver()
    }

    private fun speak(service: VoiceAccessibilityService, until: () -> Boolean) {
        settle(5_000) { Session.state.value.stage == Stage.RECORDING }
        settle(1_800)
        press(service, R.string.ui_stop_78c3)
        ServiceHost.deliver()
        settle(20_000, until)
    }

    @Test fun toolbarDictatesIntoAnotherAppsFocusedField() {
        StubServer.start()
        MicrophoneStub.install()
        RobolectricHost.startHome()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val field = field("Note: ")
        val service = service(field)
        assertTrue(overlays(service).single() is CompactVoiceToolbar)
        press(service, R.string.ui_start_voice_input_7cbf)
        runStarted()
        speak(service) { Session.activeId == null }
        val text = StubServer.api.results.values.single().getString("final_text")
        assertEquals("Note: $text", field.text.toString())
        assertTrue(shadowOf(field).performedActions.contains(AccessibilityNodeInfo.ACTION_SET_TEXT))
    }
}
