/*
 * One test walks through account deletion on the account page, using a stub Google credential
 * whose email the test controls. Typing "delete" in lowercase leaves the delete button
 * unclickable. Typing "DELETE" with a different Google email shows the mismatch message and keeps
 * the account. After the email is switched to the linked account, deletion removes the account on
 * the server, empties the stored token and clears the credentials once.
 */
package org.belvotro.app

import org.belvotro.app.AccountScreens.openAccountPage
import org.belvotro.app.AccountScreens.type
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

/** Deletion needs DELETE typed exactly and a Google re-authentication with the same account; then the account is gone. */
@RunWith(RobolectricTestRunner::class)
class AccountDeleteTest {
    @After fun stop() = StubServer.stop()

    @Test fun deleteNeedsTheTypedWordAndTheSameGoogleAccount() {
        val activity = openAccountPage()
        val google = StubGoogleCredentials("eve@example.com")
        activity.account.googleCredentials = google
        val delete = activity.getString(R.string.ui_confirm_with_google_and_delete_account_998b)
        val field = activity.getString(R.string.ui_confirmation_enter_delete_a9cf)
        type(activity, field, "delete")
        // The word check is case-sensitive: with lowercase input the click throws, and runCatching
        // turns that into a failure.
        assertTrue(runCatching { click(activity, delete) }.isFailure)
        type(activity, field, "DELETE")
        click(activity, delete)
        val mismatch = activity.getString(R.string.ui_choose_the_google_account_linked_to_your_current_say_c10c)
        settle { mismatch in texts(activity) }
        assertTrue(texts(activity).toString(), mismatch in texts(activity))
        // After the mismatch, the stub server still holds the account.
        assertTrue("ada@example.com" in StubServer.api.accounts)

        google.email = "ada@example.com"
        type(activity, field, "DELETE")
        click(activity, delete)
        // Waits until the app is back on the login page and the account state is no longer busy.
        settle { AppEntry.state.value == EntryPage.LOGIN && !activity.account.state.value.busy }
        assertFalse("ada@example.com" in StubServer.api.accounts)
        assertEquals("", AppSettings(activity).token)
        assertEquals(1, google.clears)
    }
}
