package org.belvotro.app

import org.belvotro.app.AdminUi.press
import org.belvotro.app.AdminUi.tap
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J22 Model policy (Settings › Advanced features): an operator's edit is saved with the revision it was made on, and testers get it. */
@RunWith(RobolectricTestRunner::class)
class AdminPolicyTest {
    @After fun stop() = StubServer.stop()

    private fun allowed(group: String) = StubServer.api.modelLab.policies.getValue("tester").getJSONObject(group).getJSONArray("allowed")
        .let { a -> (0 until a.length()).map(a::getString) }

    private fun saveForTesters(activity: MainActivity) {
        press(activity, activity.getString(R.string.policy_allow, "Haiku"))
        tap(activity, activity.getString(R.string.policy_save_tester))
        tap(activity, activity.getString(R.string.policy_apply))
    }

    @Test fun aPolicyEditIsSavedWithItsRevisionAndAStaleOneRefused() {
        StubServer.start()
        val activity = RobolectricHost.startHome("ops@example.com") { it.role = "operator" }
        settle { activity.modelLab.state.value.run { policy?.canManage == true && !loadingModels } }
        // An operator's voice input model is the app's default text model.
        assertTrue(texts(activity).toString(), texts(activity).any { it.startsWith("Luna") })
        AdminUi.settings(activity, R.string.ui_advanced_features)
        AdminUi.tap(activity, activity.getString(R.string.policy_title))
        settle { activity.modelPolicy.state.value.snapshot != null }
        // A model ticked and unticked again leaves nothing to save.
        repeat(2) { press(activity, activity.getString(R.string.policy_allow, "Sol")) }
        assertTrue(runCatching { RobolectricHost.click(activity, activity.getString(R.string.policy_save_tester)) }.isFailure)
        saveForTesters(activity)
        settle { activity.modelPolicy.state.value.saved }
        assertEquals(2, StubServer.api.modelLab.revision)
        assertEquals(listOf("luna", "sonnet"), allowed("input"))
        // Saving reloads the operator's own policy (GET /v1/model-policy), which now has the new revision; the page comes back saved.
        settle { activity.modelLab.state.value.run { policy?.revision == 2 && !loadingModels } }
        assertEquals(2, activity.modelLab.state.value.policy?.revision)
        settle(500)
        assertTrue(texts(activity).toString(), activity.getString(R.string.policy_saved) in texts(activity))

        StubServer.api.modelLab.revision = 5 // another operator saved meanwhile
        saveForTesters(activity)
        settle { activity.modelPolicy.state.value.conflict }
        assertTrue(activity.getString(R.string.policy_conflict) in texts(activity))
        assertEquals(listOf("luna", "sonnet"), allowed("input"))
        // Saving again is refused until the policies are reloaded.
        assertTrue(runCatching { RobolectricHost.click(activity, activity.getString(R.string.policy_apply)) }.isFailure)

        // A tester's voice input model picker no longer offers Haiku.
        val tester = RobolectricHost.startHome("tess@example.com") { it.role = "tester" }
        tap(tester, activity.getString(R.string.policy_input))
        settle { "Sonnet" in texts(tester) }
        assertTrue(texts(tester).toString(), "Sonnet" in texts(tester) && "Haiku" !in texts(tester))
    }
}
