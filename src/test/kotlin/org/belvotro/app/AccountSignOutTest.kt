package org.belvotro.app

import org.belvotro.app.AccountScreens.openAccountPage
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.StubGoogleCredentials
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign out from the account page ends the session on the server and on the device and returns to the welcome screen. */
@RunWith(RobolectricTestRunner::class)
class AccountSignOutTest {
    @After fun stop() = StubServer.stop()

    @Test fun signOutReturnsToTheWelcomeScreen() {
        val activity = openAccountPage()
        val token = activity.account.settings.token
        activity.account.googleCredentials = StubGoogleCredentials("ada@example.com")
        click(activity, activity.getString(R.string.ui_sign_out_78a4))
        settle { AppEntry.state.value == EntryPage.LOGIN && !activity.account.state.value.busy }
        assertTrue(StubServer.log.toString(), "POST voice-server.example/v1/auth/logout" in StubServer.log)
        assertFalse(token in StubServer.api.tokens)
        assertEquals("", AppSettings(activity).token)
        settle(500)
        assertTrue(texts(activity).toString(), activity.getString(R.string.ui_continue_with_google_11ec) in texts(activity))
        // Signed in again, the update check keeps its answer: no download was cancelled.
        click(activity, activity.getString(R.string.ui_continue_with_google_11ec))
        settle { AppEntry.state.value == EntryPage.HOME && !activity.account.state.value.busy }
        assertEquals(UpdateStage.CURRENT, activity.updater.state.value.stage)
    }
}
