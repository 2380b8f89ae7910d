/*
 * Runs one consent walk-through in ConsentCase, reached from two starts: a fresh Google sign-in
 * and a returning user whose stored token has not consented. Both start from the consent page,
 * open the terms, and tick the required items, with Continue refused until the third. Both end on
 * home, where the server has recorded the policy version it currently serves.
 */
package org.belvotro.app

import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.StubGoogleCredentials
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The consent page shows the latest policies and accepts them only with all three confirmations. */
@RunWith(RobolectricTestRunner::class)
abstract class ConsentCase {
    /**
     * Each subclass inherits this, so StubServer stops after every test.
     */
    @After fun stop() = StubServer.stop()

    /** Reads the terms, ticks two items and is asked for the third, then ticks it and continues. */
    protected fun consent(activity: MainActivity) {
        // Clicks made before the policies load or while the account is busy would miss the
        // buttons, so all three conditions are awaited.
        settle { AppEntry.state.value == EntryPage.CONSENT && activity.account.state.value.policies != null && !activity.account.state.value.busy }
        click(activity, activity.getString(R.string.ui_view_terms_8af1))
        settle(300)
        assertTrue(texts(activity).toString(), "Terms of Service" in texts(activity))
        // Back closes the terms page and returns to the consent page, where the checkboxes are.
        activity.onBackPressedDispatcher.onBackPressed()
        settle(300)
        // Continue stays disabled until all three confirmations are checked.
        click(activity, activity.getString(R.string.ui_required_i_agree_to_the_terms_of_service_a4e1))
        click(activity, activity.getString(R.string.ui_required_i_have_read_the_privacy_policy_3c4e))
        settle(300)
        assertTrue(texts(activity).toString(), activity.getString(R.string.ui_confirm_all_three_items_to_continue_4b76) in texts(activity))
        // The click is expected to throw, which shows Continue cannot be pressed with only two
        // items ticked.
        assertTrue(runCatching { click(activity, activity.getString(R.string.ui_continue_d6ac)) }.isFailure)
        click(activity, activity.getString(R.string.ui_required_i_am_at_least_14_years_old_c751))
        settle(300)
        click(activity, activity.getString(R.string.ui_continue_d6ac))
        // The intro is finished on the way, and home opens.
        settle { AppEntry.state.value == EntryPage.HOME }
        // The account on StubServer stores the version it accepted, and that must equal the
        // version the server serves now.
        assertEquals(StubServer.api.policyVersion, StubServer.api.accounts.getValue("ada@example.com").acceptedPolicy)
        assertEquals(EntryPage.HOME, AppEntry.state.value)
        // A new AppSettings reads the persisted flag rather than state held by the activity.
        assertTrue(AppSettings(activity).introCompleted)
    }
}

class ConsentTest : ConsentCase() {
    @Test fun acceptingThePoliciesAfterSignInLeadsThroughTheIntroHome() {
        RobolectricHost.animationsOff()
        StubServer.start()
        // setup() takes the activity through create, start and resume before the credentials are
        // swapped in.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The credentials are assigned before the Google button is pressed, so the sign-in uses
        // this account.
        activity.account.googleCredentials = StubGoogleCredentials("ada@example.com")
        // The Google button needs the login page with its auth options loaded and no request in
        // flight.
        settle { AppEntry.state.value == EntryPage.LOGIN && activity.account.state.value.authOptions != null && !activity.account.state.value.busy }
        click(activity, activity.getString(R.string.ui_continue_with_google_11ec))
        consent(activity)
    }
}

class ConsentReturningTest : ConsentCase() {
    @Test fun aReturningUserWhoHasNotConsentedGetsThePolicies() {
        RobolectricHost.animationsOff()
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        // consented = false gives a valid token for an account that has not accepted the policies.
        val token = StubServer.api.issueToken("ada@example.com", consented = false)
        // Writing the token, account mode, account id and a completed intro before the activity
        // starts makes the app open as a returning user and skip sign-in.
        AppSettings(app).apply { this.token = token; authMode = "account"; accountId = StubServer.api.accounts.getValue("ada@example.com").id; introCompleted = true }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle { AppEntry.state.value == EntryPage.CONSENT && !activity.account.state.value.busy }
        // The deletion help link opens its page on the web.
        click(activity, activity.getString(R.string.ui_request_deletion_help_7762))
        // The help link opens through an intent whose data string is the deletion page's address.
        assertEquals("https://pages.example/account/delete", shadowOf(activity).nextStartedActivity.dataString)
        consent(activity)
    }
}
