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

/** The model policy bounds the stored choices, the picker and the comparison page. */
@RunWith(RobolectricTestRunner::class)
class ModelPolicyGateTest {
    @After fun stop() = StubServer.stop()

    @Test fun policyBoundsTheStoredChoicesAndTheComparisonGate() {
        StubServer.start()
        // Stored choices the tester policy does not allow: Terra, and an effort Sonnet's rule lacks.
        settings.editModelId = "terra"
        settings.modelId = "sonnet"; settings.setReasoningEffort("input", "sonnet", "max")
        val activity = RobolectricHost.startHome { it.role = "tester" }
        settle(3_000) { s(R.string.model_picker_compare) in texts() }
        assertEquals("luna", settings.editModelId)
        assertEquals("medium", settings.reasoningEffort("input", "sonnet"))
        assertEquals(s(R.string.policy_selection_changed), ShadowToast.getTextOfLatestToast())
        // The comparison page closes once the policy stops allowing comparisons.
        click(s(R.string.model_picker_compare))
        settle { s(R.string.ui_compare_models_3bfb) in texts() }
        lab.compareRoles -= "tester"; lab.revision++
        activity.modelLab.loadModels()
        settle { s(R.string.ui_compare_models_3bfb) !in texts() && !activity.modelLab.state.value.loadingModels }
        assertFalse(s(R.string.ui_compare_models_3bfb) in texts())
        assertFalse(activity.modelLab.state.value.policy!!.canCompare)
        // A plain user's policy allows neither choosing nor comparing, and hides the model information.
        StubServer.api.accounts.getValue("ada@example.com").role = "user"
        activity.modelLab.loadModels()
        settle { activity.modelLab.state.value.policy?.role == "user" }
        val policy = activity.modelLab.state.value.policy!!
        assertFalse(policy.canSelect || policy.canCompare)
        assertFalse(modelInformationVisible(activity.modelLab.state.value, settings))
        assertEquals("luna", policy.resolve("rewrite", "sonnet"))
    }
}
