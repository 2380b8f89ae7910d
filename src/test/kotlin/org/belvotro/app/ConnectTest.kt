/*
 * Starts home while StubServer reports not ready, then checks that the readiness request was made
 * and the connection message is shown. It then turns readiness back on and presses Retry until
 * both the message and the button are gone.
 */
package org.belvotro.app

import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A signed-in returning user lands on home, which connects through the server's readiness check and says why it could not. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @After fun stop() = StubServer.stop()

    @Test fun homeConnectsToTheServer() {
        StubServer.start()
        // This is set before startHome, so the very first readiness check fails.
        StubServer.api.ready = false
        val a = RobolectricHost.startHome()
        // StubServer.log holds entries as a method followed by host and path, and its contents
        // serve as the failure message.
        assertTrue(StubServer.log.toString(), "GET voice-server.example/v1/readiness" in StubServer.log)
        val why = a.getString(R.string.ui_could_not_connect_check_your_internet_connection_and_bc6e)
        assertTrue(texts(a).toString(), why in texts(a))
        StubServer.api.ready = true
        click(a, a.getString(R.string.ui_retry_da62))
        // The retry finishes asynchronously, so the test waits for the Retry button to disappear
        // before asserting.
        settle { a.getString(R.string.ui_retry_da62) !in texts(a) }
        assertTrue(texts(a).toString(), why !in texts(a) && a.getString(R.string.ui_retry_da62) !in texts(a))
    }
}
