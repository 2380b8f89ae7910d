/*
 * Drives the account page's invitation field through three refusals. One code the server doesn't
 * know and one held by another account must both show the unavailable message. Then, with the
 * server's account already on a paid plan, an open code must show the first-subscription message
 * and stay unreserved.
 */
package org.belvotro.app

import org.belvotro.app.AccountScreens.openAccountPage
import org.belvotro.app.AccountScreens.type
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The server's invitation refusals (unknown, taken, not a first subscription) show their messages and reserve nothing. */
@RunWith(RobolectricTestRunner::class)
class AccountInviteTest {
    @After fun stop() = StubServer.stop()

    @Test fun invitationRefusalsShowTheirMessages() {
        val activity = openAccountPage()
        // SPRING is present with no holder, so it is open. TAKEN already belongs to another
        // account, and NOPE is absent.
        StubServer.api.account.invites["SPRING"] = null
        StubServer.api.account.invites["TAKEN"] = "acct_someone_else"
        listOf(
            "NOPE" to R.string.plans_invite_unavailable,
            "TAKEN" to R.string.plans_invite_unavailable,
        ).forEach { (code, message) ->
            type(activity, activity.getString(R.string.plans_invite_optional), code)
            click(activity, activity.getString(R.string.plans_invite_register))
            // The wait also requires the account to be idle, so the next code isn't typed while a
            // request still runs.
            settle { activity.getString(message) in texts(activity) && !activity.account.state.value.busy }
            assertTrue(code, activity.getString(message) in texts(activity))
        }
        StubServer.api.accounts.getValue("ada@example.com").plan = "pro"
        type(activity, activity.getString(R.string.plans_invite_optional), "SPRING")
        click(activity, activity.getString(R.string.plans_invite_register))
        settle { activity.getString(R.string.plans_invite_first) in texts(activity) }
        assertTrue(texts(activity).toString(), activity.getString(R.string.plans_invite_first) in texts(activity))
        assertEquals(null, StubServer.api.account.invites["SPRING"])
    }
}
