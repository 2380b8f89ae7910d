package org.belvotro.app

import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

/** An operator changes a writing profile's reasoning effort under Advanced features and saves it to the server. */
@RunWith(RobolectricTestRunner::class)
class WritingProfilesTest {
    @After fun stop() = StubServer.stop()

    @Test fun anOperatorSavesAWritingProfile() {
        StubServer.start()
        val activity = RobolectricHost.startHome("ops@example.com") { it.role = "admin" }
        settle { activity.modelLab.state.value.run { policy?.canManage == true && !loadingModels } }
        AdminUi.settings(activity, R.string.ui_advanced_features)
        settle { "추론: medium" in LabScreen.texts() }
        // An open popup asks for a frame on every frame; paused, the choreographer draws them as time passes.
        ShadowChoreographer.setPaused(true)
        LabScreen.click("추론: medium")
        LabScreen.click("high")
        LabScreen.click("설정 저장")
        settle { StubServer.api.account.profileRevision == 2 }
        val saved = StubServer.api.account.profiles.getJSONObject("dictation").getJSONObject("default")
        assertEquals("high", saved.getString("reasoning_effort"))
        assertEquals("medium", StubServer.api.account.profiles.getJSONObject("create").getJSONObject("default").getString("reasoning_effort"))
        assertTrue(LabScreen.texts().toString(), LabScreen.texts().any { it.startsWith("저장했습니다") })
    }
}
