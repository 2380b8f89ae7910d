/*
 * Covers three starts of MainActivity. The first is a fresh Google sign-in that stores the account
 * and leads to consent. The second is a start after sign-out that shows the login page, and the
 * third is a start with the server down that recovers through Try again. launch and signIn hold
 * the waiting the first test needs before each click.
 */
package org.belvotro.app

import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.StubGoogleCredentials
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Sign-in from a fresh install through MainActivity and the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class EntryFlowTest {
    /**
     * There is one credentials object per test instance, and its signIns counter shows how often
     * sign-in ran.
     */
    private val google = StubGoogleCredentials("ada@example.com")

    /**
     * Animations are turned off and the server is started before each test in this class.
     */
    @Before fun start() { RobolectricHost.animationsOff(); StubServer.start() }
    @After fun stop() = StubServer.stop()

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.account.googleCredentials = google
        // A click made before the auth options load or while a request is in flight would miss the
        // Google button.
        settle { AppEntry.state.value == EntryPage.LOGIN && activity.account.state.value.authOptions != null && !activity.account.state.value.busy }
        return activity
    }

    private fun signIn(activity: MainActivity) {
        click(activity, activity.getString(R.string.ui_continue_with_google_11ec))
        settle { AppEntry.state.value == EntryPage.CONSENT && activity.account.state.value.policies != null && !activity.account.state.value.busy }
    }

    @Test fun googleSignInStoresTheAccountAndAsksForConsent() {
        val activity = launch()
        signIn(activity)
        assertEquals(EntryPage.CONSENT, AppEntry.state.value)
        // Exactly one sign-in is expected, so the flow did not repeat it.
        assertEquals(1, google.signIns)
        val settings = AppSettings(activity)
        assertEquals("account", settings.authMode)
        // A token with the tok_ prefix was stored along with the account mode.
        assertTrue(settings.token.startsWith("tok_"))
    }
}

/** The app opened again after a sign-out shows the login page. */
@RunWith(RobolectricTestRunner::class)
class EntryAfterSignOutTest {
    @After fun stop() = StubServer.stop()

    @Test fun aSignedOutStartShowsLogin() {
        RobolectricHost.animationsOff(); StubServer.start()
        // Signing out in the settings before the activity exists makes it start signed out.
        AppSettings(RuntimeEnvironment.getApplication()).signOut()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle { AppEntry.state.value == EntryPage.LOGIN }
        assertTrue(RobolectricHost.texts(activity).toString(), activity.getString(R.string.ui_continue_with_google_11ec) in RobolectricHost.texts(activity))
    }
}

/** A first start with the server out of reach offers Try again, which signs in once it is back. */
@RunWith(RobolectricTestRunner::class)
class EntryOfflineTest {
    @After fun stop() = StubServer.stop()

    @Test fun anOfflineStartOffersTryAgain() {
        // The server is started and stopped at once, so the app's first requests find no server.
        RobolectricHost.animationsOff(); StubServer.start(); StubServer.stop()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first attempt must have failed and finished before the server comes back.
        settle { activity.account.state.value.run { !busy && error != null } }
        StubServer.start()
        click(activity, activity.getString(R.string.ui_try_again_c4f6))
        // Auth options arriving shows that the retry reached the restarted server.
        settle { activity.account.state.value.authOptions != null }
        assertEquals(EntryPage.LOGIN, AppEntry.state.value)
    }
}
