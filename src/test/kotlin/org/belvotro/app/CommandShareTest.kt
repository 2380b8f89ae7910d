/*
 * Checks that text shared to CommandActivity with ACTION_SEND fills the reference field and goes
 * along with the next command. The draft reply then quotes it. The same activity receives later
 * shares through newIntent, and each replaces the reference unless it passes the 8,000-character
 * limit. The screen is built directly from the share Intent after home has started, not through
 * openCommands.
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

class CommandShareTest : CommandScreen() {
    @Test fun sharedTextArrivesInTheCommandScreenAndGoesWithTheCommand() {
        RobolectricHost.startHome()
        fun share(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            .setClassName(app, CommandActivity::class.java.name)
        val controller = Robolectric.buildActivity(CommandActivity::class.java, share("내일 저녁 7시에 만날까요?")).setup()
        val screen = controller.get()
        // Waits only until the screen has asked for its command data before reading the reference
        // field.
        settle(5_000) { StubServer.log.any { "/v1/command-data/" in it } }
        assertEquals("내일 저녁 7시에 만날까요?", fieldText(screen, "참고 화면"))
        run(screen, "답장 좋아요 그때 봬요")
        // The command's request carries the shared text as reference, and the draft quotes it
        // before the reply, as "<shared>" — <reply>.
        assertEquals("내일 저녁 7시에 만날까요?", commandLog.last().getString("reference"))
        assertEquals("\"내일 저녁 7시에 만날까요?\" — 좋아요 그때 봬요.", fieldText(screen, "초안"))

        // A later share replaces the reference; one over 8,000 characters is refused and leaves it.
        controller.newIntent(share("회의 자료 보냈습니다"))
        settle(300)
        assertEquals("회의 자료 보냈습니다", fieldText(screen, "참고 화면"))
        // 8,001 characters is one over the limit, so the share is refused, the old reference stays
        // and the limit message shows.
        controller.newIntent(share("가".repeat(8_001)))
        settle(300)
        assertEquals("회의 자료 보냈습니다", fieldText(screen, "참고 화면"))
        assertTrue("공유한 텍스트는 8,000자까지 지원합니다." in texts(screen))
    }
}
