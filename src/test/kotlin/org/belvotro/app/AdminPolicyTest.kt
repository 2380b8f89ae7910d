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

/** Model policy (Settings › Advanced features): an operator's edit is saved with the revision it was made on. */
@RunWith(RobolectricTestRunner::class)
class AdminPolicyTest {
    @After fun stop() = StubServer.stop()

    private fun allowed(group: String) = StubServer.api.admin.policies.getValue("tester").getJSONObject(group).getJSONArray("allowed")
        .let { a -> (0 until a.length()).map(a::getString) }

    private fun saveForTesters(activity: MainActivity) {
        press(activity, activity.getString(R.string.policy_allow, "Stand-in writer large"))
        tap(activity, activity.getString(R.string.policy_save_tester))
        tap(activity, activity.getString(R.string.policy_apply))
    }

    @Test fun aPolicyEditIsSavedWithItsRevisionAndAStaleOneRefused() {
        StubServer.start()
        val activity = AdminUi.open(R.string.policy_title)
        settle { activity.modelPolicy.state.value.snapshot != null }
        saveForTesters(activity)
        settle { activity.modelPolicy.state.value.saved }
        assertEquals(2, StubServer.api.admin.policyRevision)
        assertEquals(listOf("stub-model"), allowed("input"))
        // Saving reloads the operator's own policy, which now has the new revision; the page comes back saved.
        settle { activity.modelLab.state.value.run { policy?.revision == 2 && !loadingModels } }
        settle(500)
        assertTrue(texts(activity).toString(), activity.getString(R.string.policy_saved) in texts(activity))

        StubServer.api.admin.policyRevision = 5 // another operator saved meanwhile
        saveForTesters(activity)
        settle { activity.modelPolicy.state.value.conflict }
        assertTrue(activity.getString(R.string.policy_conflict) in texts(activity))
        assertEquals(listOf("stub-model"), allowed("input"))
        // Saving again is refused until the policies are reloaded.
        assertTrue(runCatching { RobolectricHost.click(activity, activity.getString(R.string.policy_apply)) }.isFailure)
    }
}
