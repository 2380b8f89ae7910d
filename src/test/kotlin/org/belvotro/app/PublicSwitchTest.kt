/*
 * Drives the welcome flow against the stub server. A token is stored in AppSettings with no record
 * of where it came from, MainActivity starts, and the test waits for the entry state to reach
 * RETRY. It then answers the offered dialog. Finally it checks that AppSettings is signed out,
 * with an empty token and the public service chosen.
 */
package org.belvotro.app

import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A token whose origin was never recorded is refused; the welcome page switches to the public service. */
@RunWith(RobolectricTestRunner::class)
class PublicSwitchTest {
    /**
     * Stops the stub server after each test so the next test starts a fresh one. It runs even when
     * an assertion fails.
     */
    @After fun stop() = StubServer.stop()

    @Test fun unattributedCredentialsSwitchToThePublicService() {
        RobolectricHost.animationsOff()
        StubServer.start()
        // Only the token is written; no auth mode or origin is stored beside it, which is the
        // unattributed case under test. The token is issued after start() because it comes from
        // the running stub.
        AppSettings(RuntimeEnvironment.getApplication()).token = StubServer.api.issueToken("ada@example.com")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Both conditions are awaited, because RETRY alone could be seen while the account check
        // is still busy and about to change the page.
        settle { AppEntry.state.value == EntryPage.RETRY && !activity.account.state.value.busy }
        assertEquals(EntryPage.RETRY, AppEntry.state.value)
        assertTrue(activity.getString(R.string.ui_could_not_verify_the_existing_connection_switch_to_s_5809) in LabScreen.texts())
        // Pressing the keep-connection option and then confirming with OK is the sequence expected
        // to end at LOGIN. The asserts below check that the credentials were cleared along the
        // way.
        LabScreen.click(activity.getString(R.string.ui_keep_existing_connection_display_a0af))
        LabScreen.click(activity.getString(android.R.string.ok))
        settle { AppEntry.state.value == EntryPage.LOGIN }
        val settings = AppSettings(activity)
        assertEquals(EntryPage.LOGIN, AppEntry.state.value)
        assertEquals("signed_out", settings.authMode)
        assertEquals("", settings.token)
        assertTrue(settings.usesPublicService)
    }
}
