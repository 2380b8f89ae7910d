/*
 * Drives the in-app update flow under Robolectric, with StubServer serving a release and
 * PackageManagerStub standing in for the package manager. Each test starts the server in its body,
 * and the @After stops it. The first test follows the home prompt to the installer Intent and
 * checks the cached file. The other two call UpdateViewModel directly: a release signed by an
 * unknown certificate, or a file served with a mismatch, ends in UpdateStage.ERROR and no install
 * Intent. The notification class follows one path through Settings and counts the
 * install-permission requests.
 */
package org.belvotro.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import java.io.File
import okhttp3.tls.HeldCertificate
import org.belvotro.app.stubs.PackageManagerStub
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.StubAppKey
import org.belvotro.app.stubs.StubServer
import org.belvotro.app.stubs.UpdatesStub
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home offers a newer release from the update server; a downloaded file is verified before the installer opens. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PackageManagerStub::class])
class AppUpdateTest {
    /**
     * Runs after every test, even a failing one, so a server started in one test body never stays
     * up for the next.
     */
    @After fun stop() = StubServer.stop()

    @Test fun theHomeOffersANewerReleaseAndOpensTheInstallerForItsVerifiedFile() {
        StubServer.start()
        val activity = RobolectricHost.startHome(offerUpdate = true)
        // Installing from this app is allowed on the device, so no settings page comes first.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // The prompt appears only after the updater has heard from the server, so the test waits
        // for the button text before asserting.
        settle { activity.getString(R.string.ui_update_now_c554) in texts(activity) }
        assertTrue(texts(activity).toString(), activity.getString(R.string.app_update_prompt, StubServer.updates.versionName) in texts(activity))
        click(activity, activity.getString(R.string.ui_update_now_c554))
        // INSTALLER comes after the download and its verification, hence the 10,000 ms wait; the
        // counter then proves one download.
        settle(10_000) { activity.updater.state.value.stage == UpdateStage.INSTALLER }
        assertEquals(1, StubServer.updates.downloads)
        assertEquals(appText(R.string.ui_confirm_the_update_on_the_installation_screen_f78e), activity.updater.state.value.message)
        val apk = StubServer.updates.apk
        // The cache name joins versionCode and the SHA-256 of the served bytes, so this checks
        // both the name and that the file holds exactly those bytes.
        val file = File(activity.cacheDir, "updates/belvotro-${StubServer.updates.versionCode}-${UpdatesStub.sha256(apk)}.apk")
        assertArrayEquals(apk, file.readBytes())
        // The apk sits in the app's private cache, so the installer must get a content Uri from
        // the updates provider with read permission granted, not a file path.
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals(Uri.parse("content://org.belvotro.app.updates/updates/${file.name}"), installer.data)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun aReleaseSignedByAnotherKeyIsRefused() {
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        // The installed app's key is recorded first, then the release is signed by a newly built
        // certificate, so the two signers differ.
        StubAppKey.recordInstalled(app)
        StubServer.updates.signWith(HeldCertificate.Builder().commonName("another key").build())
        val updater = UpdateViewModel(app)
        updater.check()
        settle { updater.state.value.stage == UpdateStage.AVAILABLE }
        updater.download()
        settle(10_000) { updater.state.value.stage == UpdateStage.ERROR }
        assertEquals(appText(R.string.ui_the_update_could_not_be_verified_so_it_was_not_insta_68e2), updater.state.value.message)
        assertEquals(null, updater.installIntent())
        // The same release signed by the installed app's key passes (no installIntent() here: FileProvider
        // keeps its roots per process, so a Uri made in this test's files would fail the next test's).
        StubServer.updates.signWith(StubAppKey.held)
        // check() is run again so the re-signed release is announced; download() only follows once
        // AVAILABLE is seen, the same order as before.
        updater.check()
        settle { updater.state.value.stage == UpdateStage.AVAILABLE }
        updater.download()
        settle(10_000) { updater.state.value.stage == UpdateStage.READY }
        assertEquals(appText(R.string.ui_update_file_verified_c1fb), updater.state.value.message)
    }

    @Test fun aChangedFileIsRefused() {
        StubServer.start()
        val updater = UpdateViewModel(RuntimeEnvironment.getApplication())
        updater.check()
        settle { updater.state.value.stage == UpdateStage.AVAILABLE }
        // The mismatch is switched on only after AVAILABLE, so the release is announced normally
        // and only the downloaded file differs.
        StubServer.updates.serveMismatch()
        updater.download()
        settle { updater.state.value.stage == UpdateStage.ERROR }
        assertEquals(appText(R.string.ui_the_update_file_changed_or_the_download_is_incomplet_7fba), updater.state.value.message)
        assertEquals(null, updater.installIntent())
    }
}

/** J10 from the update notification: the app opens at home once, and a download from Settings asks for the install permission once. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PackageManagerStub::class])
class UpdateNotificationTest {
    @After fun stop() = StubServer.stop()

    @Test fun theNotificationOpensHomeOnceAndTheInstallPermissionIsAskedOnce() {
        StubServer.start()
        // The UpdatePush.EXTRA_OPEN_UPDATE extra makes this launch the one from the update
        // notification.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra(UpdatePush.EXTRA_OPEN_UPDATE, true)
        val a = RobolectricHost.startHome(offerUpdate = true, intent = intent)
        settle { a.getString(R.string.ui_later_5c18) in texts(a) }
        click(a, a.getString(R.string.ui_later_5c18)); settle(300)
        click(a, a.getString(R.string.ui_settings_7ea9)); settle(300)
        // Loading the account page (busy, then idle) leaves it open.
        click(a, a.getString(R.string.design_account_manage))
        settle { a.account.state.value.run { profile != null && !busy } }
        settle(500)
        assertTrue(texts(a).toString(), a.getString(R.string.ui_account_and_plans_4281) in texts(a))
        a.onBackPressedDispatcher.onBackPressed(); settle(300)
        click(a, a.getString(R.string.ui_account_and_app_9438)); settle(300)
        // No install permission is granted in this class, so clicking the version row in Settings
        // makes the download stop at PERMISSION.
        click(a, a.getString(R.string.ui_version_is_available_cc90, StubServer.updates.versionName))
        settle(10_000) { a.updater.state.value.stage == UpdateStage.PERMISSION }
        settle(1000)
        // Takes up to 10 started-for-result Intents and counts those for the unknown-sources
        // settings page; exactly one request is expected after all the navigation.
        val asked = generateSequence { shadowOf(a).nextStartedActivityForResult?.intent }.take(10)
            .count { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        assertEquals(1, asked)
    }
}
