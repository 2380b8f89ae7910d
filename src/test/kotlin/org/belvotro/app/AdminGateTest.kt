/*
 * Signs in as a plain user, opens Advanced features and checks that none of the three operator
 * page titles appear there.
 */
package org.belvotro.app

import org.belvotro.app.AdminUi.settings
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

/** A plain user's Advanced features list none of the operator pages. */
@RunWith(RobolectricTestRunner::class)
class AdminGateTest {
    @After fun stop() = StubServer.stop()

    @Test fun aPlainUserSeesNoAdminPages() {
        StubServer.start()
        val activity = RobolectricHost.startHome("ada@example.com")
        // Navigation waits until the model policy has loaded, so the missing admin entries can't
        // be explained by a policy that hasn't arrived yet.
        settle { activity.modelLab.state.value.run { policy != null && !loadingModels } }
        settings(activity, R.string.ui_advanced_features)
        val shown = texts(activity)
        // The setup title proves the Advanced features page is showing before the absent titles
        // are checked.
        assertTrue(shown.toString(), activity.getString(R.string.setup_title) in shown)
        listOf(R.string.policy_title, R.string.admin_users_title, R.string.insights_title).forEach { assertFalse(activity.getString(it) in shown) }
    }
}
