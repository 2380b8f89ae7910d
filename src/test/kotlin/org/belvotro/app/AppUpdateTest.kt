package org.belvotro.app

import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The updater finds a newer release on the update server and refuses a file whose hash differs. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @After fun stop() = StubServer.stop()

    @Test fun aNewerReleaseIsOfferedAndAChangedFileIsRefused() {
        StubServer.start()
        val updater = UpdateViewModel(RuntimeEnvironment.getApplication())
        updater.check()
        settle { updater.state.value.stage == UpdateStage.AVAILABLE }
        assertEquals(StubServer.updates.versionCode, updater.state.value.release?.code)
        StubServer.updates.serveMismatch()
        updater.download()
        settle { updater.state.value.stage == UpdateStage.ERROR }
        assertEquals(appText(R.string.ui_the_update_file_changed_or_the_download_is_incomplet_7fba), updater.state.value.message)
        assertEquals(null, updater.installIntent())
    }
}
