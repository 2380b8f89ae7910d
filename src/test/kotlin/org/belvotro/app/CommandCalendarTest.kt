/*
 * Checks that one command result is registered on Google Calendar only once, even when its button
 * is pressed twice. The parsed title is read back from the form and the account e-mail is typed.
 * Each press then waits for its own status message. StubServer's calendar and request log, and
 * StubGoogleAuthorization's requests, must show one event, one POST and one distinct
 * authorization.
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

class CommandCalendarTest : CommandScreen() {
    @Test fun calendarResultIsRegisteredOnceWhenConfirmedTwice() {
        val screen = openCommands()
        // The command holds a date and 3 PM, so the event is complete and the title field keeps
        // what remains, 치과.
        run(screen, "2031-05-20 오후 3시 치과 일정")
        assertEquals("치과", fieldText(screen, "일정 제목"))
        type(screen, "여러 Google 계정이 연결된 경우 계정 이메일 선택", "ada@example.com")
        click(screen, "이 일정 등록")
        settle(10_000) { "기본 Google 캘린더에 일정이 등록됐습니다." in texts(screen) }
        assertTrue(texts(screen).toString(), "기본 Google 캘린더에 일정이 등록됐습니다." in texts(screen))
        // The second press must answer with the already-registered message, not create another
        // event.
        click(screen, "이 일정 등록")
        settle(10_000) { "이미 등록된 일정입니다. 중복 생성하지 않았습니다." in texts(screen) }
        assertTrue(texts(screen).toString(), "이미 등록된 일정입니다. 중복 생성하지 않았습니다." in texts(screen))

        val events = StubServer.calendar.events.values.flatMap { it.values }
        assertEquals(1, events.size)
        assertEquals("치과", events[0].getString("summary"))
        // 3 PM on 2031-05-20 must give a start dateTime beginning 2031-05-20T15:00; only that
        // prefix is compared, and the rest of the timestamp is left unchecked.
        assertTrue(events[0].getJSONObject("start").getString("dateTime"), events[0].getJSONObject("start").getString("dateTime").startsWith("2031-05-20T15:00"))
        assertEquals(1, StubServer.log.count { it == "POST www.googleapis.com/calendar/v3/calendars/primary/events" })
        // distinct() folds repeated requests together, so the check is that this one account with
        // CalendarCommands.SCOPE is the only pair ever requested.
        assertEquals(listOf("ada@example.com" to listOf(CalendarCommands.SCOPE)), StubGoogleAuthorization.requests.distinct())
    }
}
