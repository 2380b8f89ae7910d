/*
 * Checks two requests the account page sends. Registering interest in pro records pro_monthly for
 * the account while its plan stays free. An invitation code is reserved on the server for that
 * same account id.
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An upgrade interest and an invitation code from the account page reach the server; the interest changes no plan. */
@RunWith(RobolectricTestRunner::class)
class AccountUpgradeTest {
    @After fun stop() = StubServer.stop()

    @Test fun upgradeInterestAndInviteCodeReachTheServer() {
        val activity = openAccountPage()
        val id = StubServer.api.accounts.getValue("ada@example.com").id
        click(activity, activity.getString(R.string.ui_register_interest_in_pro_fba6))
        // Only the saved message ends the wait; the server's records are then read directly.
        settle { activity.getString(R.string.ui_pro_interest_saved_no_payment_or_plan_change_has_occ_ddc6) in texts(activity) }
        // Interests are keyed by the server's account id, which is read before the click.
        assertEquals(listOf("pro_monthly"), StubServer.api.account.interests[id])
        // An interest is no purchase: the plan stays.
        assertEquals("free", StubServer.api.accounts.getValue("ada@example.com").plan)

        type(activity, activity.getString(R.string.plans_invite_optional), " welcome-2026 ")
        click(activity, activity.getString(R.string.plans_invite_register))
        settle { activity.getString(R.string.plans_invite_reserved) in texts(activity) }
        // The code was typed with spaces and in lower case, yet the reservation is stored under
        // WELCOME-2026 and holds the account's id.
        assertEquals(id, StubServer.api.account.invites["WELCOME-2026"])
    }
}
