package org.belvotro.app

import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A signed-in returning user lands on home, which connects through the server's readiness check. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @After fun stop() = StubServer.stop()

    @Test fun homeConnectsToTheServer() {
        StubServer.start()
        RobolectricHost.startHome()
        assertTrue(StubServer.log.toString(), "GET voice-server.example/v1/readiness" in StubServer.log)
    }
}
