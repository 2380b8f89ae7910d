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

/** The model picker changes the text editing model, and its reasoning effort follows the policy's rule. */
@RunWith(RobolectricTestRunner::class)
class ModelPickerTest {
    @After fun stop() = StubServer.stop()

    @Test fun pickerChangesModelAndEffortWithinThePolicy() {
        StubServer.start()
        val activity = RobolectricHost.startHome { it.role = "tester" }
        settle(3_000) { s(R.string.policy_edit) in texts() }
        assertTrue(texts().toString(), texts().any { it.startsWith("Luna") && "0.1 credits per 1,000 characters" in it })
        click(s(R.string.policy_edit))
        settle { "Sonnet" in texts() }
        // The tester policy's rewrite group allows Luna, Sonnet and Sol, not Haiku.
        assertTrue("Sol" in texts()); assertFalse("Haiku" in texts())
        click("Sonnet")
        settle { "medium ▾" in texts() }
        assertEquals("sonnet", settings.editModelId)
        // Choosing Sonnet stores the default effort of its rule in the tester policy.
        assertEquals("medium", settings.reasoningEffort("rewrite", "sonnet"))
        click(s(R.string.ui_done_2839))
        settle { texts().any { it.startsWith("Sonnet") } }
        assertTrue(texts().toString(), texts().any { it.startsWith("Sonnet") && s(R.string.reasoning_effort) + ": medium" in it })
        assertTrue(activity.modelLab.state.value.policy!!.canSelect)
    }
}
