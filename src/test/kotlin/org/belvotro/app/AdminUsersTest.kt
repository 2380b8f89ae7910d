/*
 * Exercises the credit-grant flow on the operator's Users page. A first grant of 2.5 credits to
 * bob loses its answer and is retried; the server must receive two posts yet record one grant. A
 * second grant, made after bob's account is removed, must be rejected, leave nothing pending and
 * keep no stored grant key.
 */
package org.belvotro.app

import org.belvotro.app.AdminUi.tap
import org.belvotro.app.AdminUi.type
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Users (Settings › Advanced features): a credit grant is applied once even when its answer is lost and it is retried. */
@RunWith(RobolectricTestRunner::class)
class AdminUsersTest {
    @After fun stop() = StubServer.stop()

    /**
     * Fills in a grant in the page's order: pick bob's row, enter the amount and reason, then
     * grant and confirm.
     */
    private fun grant(activity: MainActivity, amount: String) {
        tap(activity, "bob@example.com")
        type(activity, activity.getString(R.string.admin_users_amount), amount)
        type(activity, activity.getString(R.string.admin_users_reason), "Support refund")
        tap(activity, activity.getString(R.string.admin_users_grant))
        tap(activity, activity.getString(R.string.admin_users_confirm))
    }

    @Test fun aCreditGrantIsMadeOnceWhenRetriedAndARejectedOneDropsItsKey() {
        StubServer.start()
        // The also call issues bob a token and still passes the address on to getValue, so the
        // account is read after the token exists.
        val bob = StubServer.api.accounts.getValue("bob@example.com".also(StubServer.api::issueToken))
        val activity = AdminUi.open(R.string.admin_users_title)
        settle { activity.adminUsers.state.value.loaded }
        StubServer.api.admin.loseNextGrantAnswer = true
        grant(activity, "2.5")
        // With the answer lost, the grant stays pending once saving stops, and that pending grant
        // is what the retry resends.
        settle { activity.adminUsers.state.value.run { pending != null && !saving } }
        assertTrue(activity.getString(R.string.admin_users_grant_error) in texts(activity))
        tap(activity, activity.getString(R.string.admin_users_retry))
        settle { activity.adminUsers.state.value.saved }
        assertEquals(2, StubServer.log.count { it == "POST voice-server.example/v1/admin/credits/grants" })
        assertEquals(1, StubServer.api.admin.grants.size)
        // 2.5 credits are 2,500,000 microcredits, added once to the 10,000,000 bob starts with,
        // even though two posts arrived.
        assertEquals(10_000_000L + 2_500_000L, bob.microcredits)
        assertTrue(activity.getString(R.string.admin_users_saved) in texts(activity))

        // The account is gone when the next grant arrives: the grant is rejected, not kept for a retry.
        StubServer.api.accounts.remove("bob@example.com")
        tap(activity, activity.getString(R.string.admin_users_choose_other))
        grant(activity, "1")
        settle { activity.adminUsers.state.value.error != null }
        assertTrue(activity.getString(R.string.admin_users_grant_rejected) in texts(activity))
        assertEquals(null, activity.adminUsers.state.value.pending)
        val keys = RuntimeEnvironment.getApplication().getSharedPreferences("admin_credit_grant_keys", Context.MODE_PRIVATE)
        // An empty store shows that the rejected grant dropped its key instead of keeping it for a
        // retry.
        assertTrue(keys.all.toString(), keys.all.isEmpty())
    }
}
