package org.belvotro.app

import android.content.ClipData
import android.content.ClipboardManager
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Partial copy lists the long digit runs of the copied text and copies one run's digits. */
@RunWith(RobolectricTestRunner::class)
class PartialCopyTest {
    private val clipboard get() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)

    private fun open(text: String): PartialCopyActivity {
        RobolectricHost.animationsOff()
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", text))
        val controller = Robolectric.buildActivity(PartialCopyActivity::class.java).setup()
        controller.get().onWindowFocusChanged(true)
        settle(500)
        return controller.get()
    }

    @Test fun copiesTheDigitsOfTheChosenNumber() {
        val activity = open("Call 010-1234-5678 and pay to 110-222-333444 today; room 12.")
        val shown = texts(activity)
        assertTrue(shown.toString(), shown.any { "010-1234-5678" in it } && shown.any { "110-222-333444" in it })
        assertTrue("12 is too short to list", shown.none { it == "room 12." })
        val row = shown.first { "110-222-333444" in it }
        RobolectricHost.click(activity, row)
        assertEquals("110222333444", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test fun aTextWithoutLongNumbersSaysSo() {
        val activity = open("No numbers here, only 123.")
        assertTrue(activity.getString(R.string.partial_copy_no_candidates) in texts(activity))
    }
}
