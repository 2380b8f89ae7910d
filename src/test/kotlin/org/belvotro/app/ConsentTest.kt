package org.belvotro.app

import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.StubGoogleCredentials
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** After sign-in the latest policies are accepted with all three confirmations, which leads through the intro to home. */
@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    @After fun stop() = StubServer.stop()

    @Test fun acceptingThePoliciesLeadsThroughTheIntroHome() {
        RobolectricHost.animationsOff()
        StubServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.account.googleCredentials = StubGoogleCredentials("ada@example.com")
        settle { AppEntry.state.value == EntryPage.LOGIN && activity.account.state.value.authOptions != null && !activity.account.state.value.busy }
        click(activity, activity.getString(R.string.ui_continue_with_google_11ec))
        settle { AppEntry.state.value == EntryPage.CONSENT && activity.account.state.value.policies != null && !activity.account.state.value.busy }
        // Continue stays disabled until all three confirmations are checked.
        assertTrue(runCatching { click(activity, activity.getString(R.string.ui_continue_d6ac)) }.isFailure)
        listOf(
            R.string.ui_required_i_agree_to_the_terms_of_service_a4e1,
            R.string.ui_required_i_have_read_the_privacy_policy_3c4e,
            R.string.ui_required_i_am_at_least_14_years_old_c751,
        ).forEach { click(activity, activity.getString(it)); settle(200) }
        click(activity, activity.getString(R.string.ui_continue_d6ac))
        settle { AppEntry.state.value == EntryPage.HOME }
        assertEquals(StubServer.api.policyVersion, StubServer.api.accounts.getValue("ada@example.com").acceptedPolicy)
    }
}
