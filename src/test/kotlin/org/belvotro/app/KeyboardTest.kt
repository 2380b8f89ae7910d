/*
 * Binds the system keyboard to a field, as the system does, and checks two things. Korean keys
 * should compose syllables in two-set and in Cheonjiin layout. The microphone key should dictate
 * StubServer's transcript into the field. The Cheonjiin test switches layout through the OPTIONS
 * preferences before binding a new keyboard. The dictation test presses the language key while
 * recording, then checks the insertion, the server call and that the microphone key offers to
 * start again.
 */
package org.belvotro.app

import android.Manifest
import android.content.Context
import org.belvotro.app.stubs.KeyboardHost.dictate
import org.belvotro.app.stubs.KeyboardHost.field
import org.belvotro.app.stubs.KeyboardHost.keyboard
import org.belvotro.app.stubs.KeyboardHost.press
import org.belvotro.app.stubs.KeyboardHost.status
import org.belvotro.app.stubs.KeyboardHost.views
import org.belvotro.app.stubs.MicrophoneStub
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.ServiceHost
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The system keyboard, bound as the system binds it to a focused field: typing Korean and dictating by its microphone key. */
@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    @After fun stop() { ServiceHost.reset(); StubServer.stop() }

    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun koreanKeysComposeSyllablesInTheField() {
        val twoSet = field()
        // Two-set: ㅎ ㅏ ㄴ gives 한, then ㄱ starts the next syllable, and ㅡ ㄹ completes it as 글.
        press(keyboard(twoSet), "ㅎ", "ㅏ", "ㄴ", "ㄱ", "ㅡ", "ㄹ")
        assertEquals("한글", twoSet.text.toString())
        // commit() writes the option before the next keyboard is bound, so that keyboard reads
        // Cheonjiin.
        app.getSharedPreferences(BelvotroInputMethodService.OPTIONS, Context.MODE_PRIVATE).edit().putString("korean", "chunjiin").commit()
        val cheonjiin = field()
        // Cheonjiin: ㄱ then ㅣㆍ gives 가, ㄴ then ㅡ gives 느.
        press(keyboard(cheonjiin), "ㄱ", "ㅣ", "ㆍ", "ㄴ", "ㅡ")
        assertEquals("가느", cheonjiin.text.toString())
    }

    @Test fun microphoneKeyDictatesTheStandInsTranscriptIntoTheField() {
        StubServer.start()
        MicrophoneStub.install()
        RobolectricHost.startHome()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val field = field()
        val keyboard = keyboard(field)
        // Language pressed while recording draws the keys again; the microphone key still says it stops.
        dictate(keyboard, during = { press(keyboard, app.getString(R.string.keyboard_language_menu)) }) { field.text.isNotEmpty() }
        assertTrue(StubServer.log.toString(), "POST voice-server.example/v1/dictations" in StubServer.log)
        // The field holds exactly the final text of the one dictation result on the server.
        assertEquals(StubServer.api.results.values.single().getString("final_text"), field.text.toString())
        assertEquals(app.getString(R.string.keyboard_inserted), status(keyboard))
        // After the dictation ends, the microphone key's description is back to starting a
        // recording.
        assertTrue(views(keyboard).any { it.contentDescription == app.getString(R.string.keyboard_voice_start) })
    }
}
