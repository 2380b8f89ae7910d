/*
 * Checks when the keyboard's microphone key refuses to start and what it does with a result. First
 * it presses the key without the record-audio permission, then in a password field once the
 * permission is granted, and reads the status line each time. Then it types into the field while a
 * dictation runs. Because the field no longer matches, the result is kept rather than inserted.
 * Session.activeId shows whether a dictation session is open.
 */
package org.belvotro.app

import android.Manifest
import android.text.InputType
import org.belvotro.app.stubs.KeyboardHost.dictate
import org.belvotro.app.stubs.KeyboardHost.field
import org.belvotro.app.stubs.KeyboardHost.keyboard
import org.belvotro.app.stubs.KeyboardHost.press
import org.belvotro.app.stubs.KeyboardHost.status
import org.belvotro.app.stubs.MicrophoneStub
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.ServiceHost
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The keyboard's microphone key refuses what it must, and keeps a result whose field changed. */
@RunWith(RobolectricTestRunner::class)
class KeyboardRulesTest {
    /**
     * Resets the bound service and stops StubServer after each test, so no keyboard or session
     * leaks into the next one.
     */
    @After fun stop() { ServiceHost.reset(); StubServer.stop() }

    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun microphoneKeyRefusesPasswordsAndMissingPermissionAndKeepsAResultWhoseFieldChanged() {
        StubServer.start()
        MicrophoneStub.install()
        // A started home supplies the signed-in app state that the dictation needs.
        RobolectricHost.startHome()
        val microphone = app.getString(R.string.keyboard_voice_start)
        val plain = keyboard(field())
        press(plain, microphone)
        // Before the permission is granted, the key only asks for microphone access.
        assertEquals(app.getString(R.string.keyboard_allow_microphone), status(plain))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val password = keyboard(field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD))
        press(password, microphone)
        assertEquals(app.getString(R.string.keyboard_password), status(password))
        // A null active id means the password field started no session.
        assertEquals(null, Session.activeId)
        // Typing while the dictation runs changes the field, so the result is kept, not inserted.
        val field = field()
        val keyboard = keyboard(field)
        // Waits until the session has closed, with the typing done while it ran.
        dictate(keyboard, during = { press(keyboard, "ㅎ", "ㅏ") }) { Session.activeId == null }
        // The field holds only the typed 하; the transcript was not added to it.
        assertEquals("하", field.text.toString())
        assertEquals(app.getString(R.string.keyboard_kept), status(keyboard))
    }
}
