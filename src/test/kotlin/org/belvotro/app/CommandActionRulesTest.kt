/*
 * Runs typed commands on the command screen to check that device actions are refused when no app
 * handles them or when a value is out of range. It also checks that screen control waits for a
 * stored consent. Order matters: handles() registers the clock app only after the first alarm has
 * been refused.
 */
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

class CommandActionRulesTest : CommandScreen() {
    @Test fun actionsRefuseBadValuesAndScreenControlNeedsConsent() {
        val screen = openCommands()
        // No resolver is registered yet, so the valid 7:30 AM alarm shows the missing-app message
        // instead of starting anything.
        run(screen, "알람 오전 7시 30분")
        click(screen, "실행")
        settle(500)
        assertTrue(texts(screen).toString(), "이 작업을 지원하는 앱이 설치돼 있지 않습니다." in texts(screen))
        handles(Intent(AlarmClock.ACTION_SET_ALARM))
        // The clock handler now exists, yet hour 25 still starts nothing, so this refusal comes
        // from the value, not from a missing app.
        run(screen, "알람 25시")
        click(screen, "실행")
        settle(500)
        assertNull("an hour of 25 is not passed on", shadowOf(app).nextStartedActivity)

        run(screen, "뒤로 가 줘")
        assertTrue(texts(screen).toString(), "앱의 음성 명령에서 화면 제어 설명을 확인하고 동의해 주세요." in texts(screen))
        // Ticking the consent checkbox stores screenCommandsAllowed; the same back command then
        // asks for the accessibility service instead.
        tickLast(screen)
        assertTrue(AppSettings(app).screenCommandsAllowed)
        run(screen, "뒤로 가 줘")
        assertTrue(texts(screen).toString(), "Belvotro 접근성 서비스를 켜 주세요." in texts(screen))
    }
}
