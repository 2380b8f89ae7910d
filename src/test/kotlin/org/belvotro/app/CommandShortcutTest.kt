/*
 * Builds a two-step shortcut on the command screen, saves it to the account and checks that saying
 * its trigger runs both steps in order. Each step opens a Uri from CommandActions.searchUri.
 * handles() registers each Uri so it can launch. The second step starts only after the command
 * screen is stopped, as if the browser covered it.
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
import androidx.test.platform.app.InstrumentationRegistry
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

class CommandShortcutTest : CommandScreen() {
    @Test fun savedShortcutRunsWhenItsTriggerIsSaid() {
        val screen = openCommands()
        click(screen, "단축 작업")
        // After switching to 단축 작업, waiting for the 문구 chip to be pressable keeps typing from
        // starting before the form is ready.
        settle(5_000) { enabled(screen, "문구") }
        type(screen, "제목", "날씨 보기")
        type(screen, "호출어·검색어", "날씨 알려줘")
        type(screen, "검색어", "부산 날씨")
        // Each press of 단계 추가 adds the current 검색어 as a step, numbered from 1 in the order added,
        // so 부산 날씨 is step 1.
        click(screen, "단계 추가")
        settle(200)
        type(screen, "검색어", "서울 날씨")
        click(screen, "단계 추가")
        settle(200)
        assertTrue(texts(screen).toString(), "1. 네이버 검색: 부산 날씨" in texts(screen))
        click(screen, "계정에 저장")
        // Saved, and the list reloaded from the account shows it.
        settle(10_000) { "계정에 저장했습니다." in texts(screen) && "날씨 보기" in texts(screen) }
        assertTrue(texts(screen).toString(), "날씨 보기" in texts(screen))

        val search = CommandActions.searchUri("부산 날씨")
        // Both Uris get a handler; without one, a step is refused, as CommandActionRulesTest shows
        // for alarms.
        handles(Intent(Intent.ACTION_VIEW, search))
        handles(Intent(Intent.ACTION_VIEW, CommandActions.searchUri("서울 날씨")))
        run(screen, "날씨 알려줘")
        click(screen, "실행")
        // peek leaves the started activity queued, so nextStartedActivity can then take it and
        // compare its Uri with step 1's.
        settle(3_000) { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(search, shadowOf(app).nextStartedActivity?.data)
        // The opened browser stops the command screen; the shortcut goes on to its second step.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen)
        // The next started activity must carry step 2's Uri, which confirms the order 부산, then 서울.
        settle(3_000) { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(CommandActions.searchUri("서울 날씨"), shadowOf(app).nextStartedActivity?.data)
    }
}
