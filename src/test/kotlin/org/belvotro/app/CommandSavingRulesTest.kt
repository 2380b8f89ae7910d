/*
 * Saves items to the account from the command screen. A second phrase reusing the trigger 안녕 must
 * be refused with the conflict message, and the draft must stay. A note is then saved under the 메모
 * chip, and a note command must list notes, not phrases. StubServer.api.command.items holds what
 * the server stored, grouped by kind, so saved titles are read from it directly.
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

class CommandSavingRulesTest : CommandScreen() {
    @Test fun savingRefusesATriggerAlreadyInUse() {
        val screen = openCommands()
        type(screen, "제목", "인사")
        type(screen, "호출어·검색어", "안녕")
        type(screen, "내용", "안녕하세요, 반갑습니다.")
        click(screen, "계정에 저장")
        // Waits for both the saved message and the title, because the list shown is reloaded from
        // the account after the save.
        settle(10_000) { "계정에 저장했습니다." in texts(screen) && "인사" in texts(screen) }
        click(screen, "새로 만들기")
        type(screen, "제목", "다른 인사")
        type(screen, "호출어·검색어", "안녕")
        // Only the title differs; the repeated trigger 안녕 is what the save must be refused for.
        click(screen, "계정에 저장")
        val conflict = "다른 기기에서 변경됐거나 호출 문구가 중복됩니다. 최신 내용을 확인해 주세요. 초안은 유지됩니다."
        settle(10_000) { conflict in texts(screen) }
        assertTrue(texts(screen).toString(), conflict in texts(screen))
        // Reads the titles of all stored items under the phrases key: only 인사 means the refused
        // phrase was never stored.
        assertEquals(listOf("인사"), StubServer.api.command.items.values.flatMap { it["phrases"].orEmpty().values }.map { it.getString("title") })
        // After switching kinds, the wait for the 문구 chip to be pressable again is the same loaded
        // signal show() uses.
        click(screen, "메모"); settle(10_000) { enabled(screen, "문구") }
        type(screen, "제목", "장보기")
        type(screen, "내용", "우유, 빵")
        click(screen, "계정에 저장")
        settle(10_000) { "계정에 저장했습니다." in texts(screen) && "장보기" in texts(screen) }
        click(screen, "문구"); settle(10_000) { "인사" in texts(screen) }
        // A note result shows the notes form and the account's notes; the phrase is no longer listed under it.
        run(screen, "메모 우유 사러 가기")
        settle(10_000) { "장보기" in texts(screen) }
        assertTrue(texts(screen).toString(), "장보기" in texts(screen) && "인사" !in texts(screen) && conflict !in texts(screen))
    }
}
