/*
 * Opens the account page for an operator on the pro plan with 12,500,000 microcredits and checks
 * what it lists against the server's data.
 */
package org.belvotro.app

import org.belvotro.app.AccountScreens.openAccountPage
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account page, opened from Settings → Manage account, shows the account, its credits and the server's plans. */
@RunWith(RobolectricTestRunner::class)
class AccountPageTest {
    @After fun stop() = StubServer.stop()

    @Test fun accountPageShowsTheAccountCreditsAndPlans() {
        val activity = openAccountPage { it.microcredits = 12_500_000; it.plan = "pro"; it.role = "operator" }
        val shown = texts(activity)
        assertTrue(shown.toString(), "ada@example.com" in shown && activity.getString(R.string.ui_operator_account_6baa) in shown)
        assertTrue(shown.toString(), "${activity.getString(R.string.ui_current_plan_bfab)}: pro" in shown)
        // Credits are shown in whole units: 12_500_000 microcredits divided by 1,000,000 gives the
        // 12.5 that the label ends with.
        assertTrue(shown.toString(), shown.any { it.endsWith(": 12.5") })
        StubServer.api.account.plans.forEach { plan -> assertTrue(shown.toString(), shown.any { it.startsWith(plan.name) }) }
        // No shown text may render a missing value as null or fall back to the unknown-credits
        // label.
        assertTrue(shown.toString(), shown.none { "null" in it || it.endsWith(activity.getString(R.string.credits_unknown)) })
    }
}
