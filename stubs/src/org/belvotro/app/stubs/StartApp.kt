// The start command (README, "Start"): Robolectric stands in for the device. It starts the
// stand-in servers, launches MainActivity through the manifest and BelvotroApplication, lets it
// reach its first screen, prints the texts on screen and writes target/start.png. It does the
// host's part only: sign-in, consent and every other check run as in the app.
package org.belvotro.app.stubs

import java.io.File
import org.belvotro.app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        StubServer.start()
        RobolectricHost.animationsOff()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        RobolectricHost.settle(3_000)
        println("Belvotro shows: " + RobolectricHost.texts(activity).joinToString(" | "))
        RobolectricHost.png(activity, File("target/start.png"))
        println("Screen written to target/start.png")
        StubServer.stop()
    }
}
