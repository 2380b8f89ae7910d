/*
 * Walks a new user through the keyboard setup guide on home. The steps run in order: enable the
 * input method, select it, grant the microphone, practise a dictation, then finish. Each step is
 * driven by what Android reports. The enabled list comes from the InputMethodManager shadow and is
 * picked up after a pause and resume. The selection comes from the DEFAULT_INPUT_METHOD secure
 * setting, and the permission result arrives through onRequestPermissionsResult. At the end the
 * guide stores its state in the keyboard_onboarding_v1 preferences.
 */
package org.belvotro.app

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import org.belvotro.app.stubs.KeyboardHost.dictate
import org.belvotro.app.stubs.KeyboardHost.keyboard
import org.belvotro.app.stubs.KeyboardHost.status
import org.belvotro.app.stubs.KeyboardHost.views
import org.belvotro.app.stubs.MicrophoneStub
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.ServiceHost
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The keyboard setup guide a new user meets on home after the intro. */
@RunWith(RobolectricTestRunner::class)
class KeyboardSetupTest {
    @After fun stop() { ServiceHost.reset(); StubServer.stop() }

    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun setupGuideWalksEnableSelectMicrophoneAndPractice() {
        StubServer.start()
        MicrophoneStub.install()
        // With animations off, each step's screen appears within the short settle limits below.
        RobolectricHost.animationsOff()
        // A new user, signed in, before the intro: the intro completes into home and its keyboard guide.
        val token = StubServer.api.issueToken("new@example.com")
        // Stores a token and account id for a new account, so the app starts signed in but before
        // the intro.
        AppSettings(app).apply { this.token = token; authMode = "account"; accountId = StubServer.api.accounts.getValue("new@example.com").id }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        fun shows(id: Int) = activity.getString(id) in texts(activity)
        // Waits up to 15 seconds for the intro to finish into home with the enable step shown.
        settle(15_000) { AppEntry.state.value == EntryPage.HOME && shows(R.string.setup_enable_title) }
        assertTrue(texts(activity).toString(), shows(R.string.setup_enable_title))

        click(activity, activity.getString(R.string.keyboard_enable_system))
        // The enable button opens the system's input method settings.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        val imm = activity.getSystemService(InputMethodManager::class.java)
        // Makes the shadow report this app's input method as enabled.
        shadowOf(imm).setEnabledInputMethodInfoList(listOf(InputMethodInfo(activity.packageName, BelvotroInputMethodService::class.java.name, "Belvotro", null)))
        // A pause and resume lets the guide read the new enabled list and move to the select step.
        controller.pause().resume()
        settle(1_000) { shows(R.string.setup_select_title) }
        assertTrue(texts(activity).toString(), shows(R.string.setup_select_title))

        click(activity, activity.getString(R.string.keyboard_select_system))
        // Writes this input method as the default in the secure settings, which moves the guide to
        // the microphone step without a resume.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD,
            ComponentName(activity, BelvotroInputMethodService::class.java).flattenToShortString())
        settle(1_000) { shows(R.string.setup_mic_title) }
        assertTrue(texts(activity).toString(), shows(R.string.setup_mic_title))

        click(activity, activity.getString(R.string.ui_allow_microphone_fd8a))
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in request.requestedPermissions)
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // PERMISSION_GRANTED is 0, so an array of zeros reports every requested permission as
        // granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        settle(1_000) { shows(R.string.setup_practice_title) }
        assertTrue(texts(activity).toString(), shows(R.string.setup_practice_title))
        // The practice step must not ask for setup, since all three earlier steps are done.
        assertFalse(shows(R.string.setup_practice_needs_setup))

        // single() fails unless exactly one EditText is on screen, and that one is the practice
        // field.
        val practice = views(activity.window.decorView).filterIsInstance<EditText>().single()
        practice.requestFocus()
        dictate(keyboard(practice)) { practice.text.isNotEmpty() }
        settle(500) { shows(R.string.setup_practice_success) }
        // The practice field holds the final text of the only result that StubServer made.
        assertEquals(StubServer.api.results.values.single().getString("final_text"), practice.text.toString())
        assertTrue(texts(activity).toString(), shows(R.string.setup_practice_success))

        click(activity, activity.getString(R.string.ui_use_belvotro_always))
        // Waits until the guide's title is gone, so the guide has closed.
        settle(1_000) { !shows(R.string.setup_title) }
        val guide = app.getSharedPreferences("keyboard_onboarding_v1", Context.MODE_PRIVATE)
        assertEquals("done", guide.getString("status", null))
        assertTrue(guide.getBoolean("practiced", false))
        // The status may be the bare label or the label followed by more text, so both forms pass.
        assertTrue(texts(activity).toString(), shows(R.string.keyboard_status_selected) || texts(activity).any { it.startsWith(activity.getString(R.string.keyboard_status_selected)) })
    }
}
