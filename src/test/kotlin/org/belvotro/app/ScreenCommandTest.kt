/*
 * Checks the screen command path, from a command controller result to a click in another app's
 * window. The test builds a window with two clickable buttons, hands it to the accessibility
 * service through the AccessibilityStub shadow, and connects the service. It then runs the same
 * kind of click command three times. Each time it checks the returned message and whether a click
 * reached each node: refused without consent, refused for a label that is not plain navigation,
 * and performed for Back.
 */
package org.belvotro.app

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import org.belvotro.app.stubs.AccessibilityStub
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

/** A "screen" command result, as the command controller hands it on, clicks a node of another app through the accessibility service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AccessibilityStub::class])
class ScreenCommandTest {
    @After fun stop() = StubServer.stop()

    /**
     * Builds a node that is visible, enabled and clickable, with a click action and non-empty
     * bounds. A refusal can therefore only come from the consent or label rules.
     */
    private fun button(label: String) = AccessibilityNodeInfo.obtain().apply {
        packageName = "com.example.notes"
        text = label
        isVisibleToUser = true
        isEnabled = true
        isClickable = true
        addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK)
        setBoundsInScreen(Rect(0, 0, 200, 100))
    }

    @Test fun screenCommandClicksANamedButtonOnlyWithConsentAndASafeLabel() {
        StubServer.start()
        val home = RobolectricHost.startHome()
        val back = button("Back")
        val send = button("Send")
        val root = AccessibilityNodeInfo.obtain().apply { packageName = "com.example.notes"; isVisibleToUser = true }
        shadowOf(root).addChild(back)
        shadowOf(root).addChild(send)
        val service = Robolectric.setupService(VoiceAccessibilityService::class.java)
        Shadow.extract<AccessibilityStub>(service).setRootInActiveWindow(root)
        // onServiceConnected is protected, so it is called by reflection to run the service's
        // connection setup.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        // Wraps the call with a fixed command id. The payload asks for the click_name action on
        // the button with that text, and the returned message is what gets asserted.
        fun click(name: String) = CommandActions.execute(service, CommandResult("cmd_0000000001", name, "screen", JSONObject().put("action", "click_name").put("name", name)))

        // Without the screen-control consent nothing is touched.
        assertEquals("앱의 음성 명령에서 화면 제어 설명을 확인하고 동의해 주세요.", click("Back"))
        assertFalse(AccessibilityNodeInfo.ACTION_CLICK in shadowOf(back).performedActions)
        // Consent is stored directly in AppSettings rather than set through the settings screen.
        AppSettings(home).screenCommandsAllowed = true
        // A button whose role is not plain navigation is refused; a navigation button is clicked.
        assertEquals("전송·결제·삭제·권한 변경이나 역할이 불명확한 버튼은 지원하지 않습니다.", click("Send"))
        assertFalse(AccessibilityNodeInfo.ACTION_CLICK in shadowOf(send).performedActions)
        assertEquals("Back 선택 명령을 실행했습니다.", click("Back"))
        assertTrue(AccessibilityNodeInfo.ACTION_CLICK in shadowOf(back).performedActions)
    }
}
