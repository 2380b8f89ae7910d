/*
 * Runs the comparison page end to end under Robolectric against StubServer, as a tester. It
 * compares one text across two models, saves one result as the preferred choice, and checks that
 * the single recorded run now carries that vote. It then marks the voted model unavailable and
 * expects the refusal message with no new run. Last, a VoiceDevice produces a writing-page result,
 * the comparison page's text is changed, and that result must be gone.
 */
package org.belvotro.app

import org.belvotro.app.LabScreen.back
import org.belvotro.app.LabScreen.check
import org.belvotro.app.LabScreen.click
import org.belvotro.app.LabScreen.clickNth
import org.belvotro.app.LabScreen.lab
import org.belvotro.app.LabScreen.s
import org.belvotro.app.LabScreen.settings
import org.belvotro.app.LabScreen.texts
import org.belvotro.app.LabScreen.type
import org.belvotro.app.stubs.MicrophoneStub
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The comparison page compares a text across models, records a vote and reports a model the server withdrew. */
@RunWith(RobolectricTestRunner::class)
class TextComparisonTest {
    /**
     * Runs after the test even when it throws, so a failed run does not leave StubServer running;
     * the test itself starts it.
     */
    @After fun stop() = StubServer.stop()

    @Test fun comparisonComparesTextVotesAndReportsAnUnavailableModel() {
        StubServer.start()
        val activity = RobolectricHost.startHome { it.role = "tester" }
        settle(3_000) { s(R.string.model_picker_compare) in texts() }
        click(s(R.string.model_picker_compare))
        settle { s(R.string.ui_compare_selected_models_6353) in texts() }
        // The doubled space keeps the input unlike either model's result: the test waits for one
        // result, then asserts the other.
        type(s(R.string.model_lab_original), "lunch  at noon")
        click("Luna"); click("Sonnet")
        click(s(R.string.ui_compare_selected_models_6353))
        settle(10_000) { "Lunch At Noon." in texts() }
        assertTrue(texts().toString(), "Lunch at noon." in texts())
        // Index 1 picks the save control whose vote the check below expects to name sonnet.
        clickNth(s(R.string.ui_save_copy_dff1), 1)
        settle { s(R.string.ui_preference_saved_choosing_again_replaces_the_previou_7158) in texts() }
        // single() throws unless exactly one run exists, so the vote must be stored on the
        // comparison run instead of adding a run.
        assertEquals("sonnet", lab.runs.single().json.getJSONObject("feedback").getString("model_id"))
        // A model withdrawn on the server is refused with its message.
        lab.unavailable += "sonnet"
        click(s(R.string.ui_compare_selected_models_6353))
        settle(10_000) { s(R.string.ui_this_model_is_unavailable_check_the_model_list_again_cf7c) in texts() }
        assertTrue(texts().toString(), s(R.string.ui_this_model_is_unavailable_check_the_model_list_again_cf7c) in texts())
        // Still one run: the refused comparison records nothing.
        assertEquals(1, lab.runs.size)

        // The writing page's result goes with its text: changing the shared text here drops it.
        val device = VoiceDevice()
        back(activity)
        settle(1_000) { s(R.string.design_writing_page) in RobolectricHost.texts(activity) }
        RobolectricHost.click(activity, s(R.string.design_writing_page)); settle(500)
        // Types into the first text field; the settle pauses let the page take the input before
        // Apply.
        device.type(activity, "hello   world"); settle(300)
        RobolectricHost.click(activity, s(R.string.design_apply))
        settle(10_000) { "Hello world." in device.fields(activity) }
        back(activity)
        settle(1_000) { s(R.string.model_picker_compare) in RobolectricHost.texts(activity) }
        click(s(R.string.model_picker_compare))
        settle { s(R.string.ui_compare_selected_models_6353) in texts() }
        // Replaces the shared text with a different one, which is what should clear the writing
        // page's result.
        type(s(R.string.model_lab_original), "dinner  at six")
        back(activity)
        settle(1_000) { s(R.string.design_writing_page) in RobolectricHost.texts(activity) }
        RobolectricHost.click(activity, s(R.string.design_writing_page)); settle(500)
        // The fields are put in the message so a failure shows what the writing page still holds.
        assertFalse(device.fields(activity).toString(), "Hello world." in device.fields(activity))
    }
}
