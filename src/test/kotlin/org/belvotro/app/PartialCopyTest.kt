/*
 * Opens the partial copy screen with a chosen clipboard text and checks which digit runs it lists
 * and what copying one puts on the clipboard. PartialCopyCase sets the clip and, when asked,
 * reaches the screen from home's row. Otherwise it builds the activity with no intent. It then
 * gives the window focus and settles before the test reads the texts. Only the from-home path
 * starts StubServer.
 */
package org.belvotro.app

import android.content.ClipData
import android.content.ClipboardManager
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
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

/** Partial copy, opened from the home, lists the long digit runs of the copied text and copies one run's digits. */
@RunWith(RobolectricTestRunner::class)
abstract class PartialCopyCase {
    /**
     * The app's clipboard, which each test both sets and reads.
     */
    protected val clipboard get() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)

    @After fun stop() = StubServer.stop()

    /** Copies [text], then opens partial copy from the home's row when [fromHome], else directly. */
    protected fun open(text: String, fromHome: Boolean = false): PartialCopyActivity {
        // Animations off lets the screen settle within 500 ms.
        RobolectricHost.animationsOff()
        // Sets the clip before the activity starts, so the text is there when it is read.
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", text))
        val intent = if (!fromHome) null else {
            StubServer.start()
            val home = RobolectricHost.startHome()
            RobolectricHost.click(home, home.getString(R.string.partial_copy_title))
            // Takes the intent that home's row started and checks that it targets
            // PartialCopyActivity, so the screen opens as home would open it.
            shadowOf(home).nextStartedActivity.also { assertEquals(PartialCopyActivity::class.java.name, it.component?.className) }
        }
        val controller = Robolectric.buildActivity(PartialCopyActivity::class.java, intent).setup()
        // Gives the window focus by hand, since Android lets apps read the clipboard only while
        // focused.
        controller.get().onWindowFocusChanged(true)
        settle(500)
        return controller.get()
    }
}

/**
 * Opens from home and copies the digits of one listed number.
 */
class PartialCopyTest : PartialCopyCase() {
    @Test fun copiesTheDigitsOfTheChosenNumber() {
        val activity = open("Call 010-1234-5678 and pay to 110-222-333444 today; room 12.", fromHome = true)
        val shown = texts(activity)
        // Both hyphenated runs are listed, each with 11 or 12 digits.
        assertTrue(shown.toString(), shown.any { "010-1234-5678" in it } && shown.any { "110-222-333444" in it })
        // The two digits in 12 are too few for the run to be listed.
        assertTrue("12 is too short to list", shown.none { it == "room 12." })
        val row = shown.first { "110-222-333444" in it }
        RobolectricHost.click(activity, row)
        // Copying keeps only the digits: 110-222-333444 becomes the 12 digits 110222333444.
        assertEquals("110222333444", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}

/**
 * Opens directly, without StubServer, with text that has no long digit run.
 */
class PartialCopyEmptyTest : PartialCopyCase() {
    @Test fun aTextWithoutLongNumbersSaysSo() {
        val activity = open("No numbers here, only 123.")
        // The only digits are 123, too short to list, so the screen shows its empty message.
        assertTrue(activity.getString(R.string.partial_copy_no_candidates) in texts(activity))
    }
}
