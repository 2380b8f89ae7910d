package org.belvotro.app

import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home offers a newer release from the update server; a downloaded file is verified before any install. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @After fun stop() = StubServer.stop()

    @Test fun theHomeOffersANewerReleaseAndVerifiesItsFile() {
        StubServer.start()
        val activity = RobolectricHost.startHome(offerUpdate = true)
        settle { activity.getString(R.string.ui_update_now_c554) in texts(activity) }
        assertTrue(texts(activity).toString(), activity.getString(R.string.app_update_prompt, StubServer.updates.versionName) in texts(activity))
        click(activity, activity.getString(R.string.ui_update_now_c554))
        settle(10_000) { activity.updater.state.value.stage == UpdateStage.ERROR }
        // The stand-in's file matches its size and hash but is no signed package of this app, so it is refused.
        assertEquals(1, StubServer.updates.downloads)
        assertEquals(appText(R.string.ui_the_update_could_not_be_verified_so_it_was_not_insta_68e2), activity.updater.state.value.message)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test fun aChangedFileIsRefused() {
        StubServer.start()
        val updater = UpdateViewModel(RuntimeEnvironment.getApplication())
        updater.check()
        settle { updater.state.value.stage == UpdateStage.AVAILABLE }
        StubServer.updates.serveMismatch()
        updater.download()
        settle { updater.state.value.stage == UpdateStage.ERROR }
        assertEquals(appText(R.string.ui_the_update_file_changed_or_the_download_is_incomplet_7fba), updater.state.value.message)
        assertEquals(null, updater.installIntent())
    }
}
