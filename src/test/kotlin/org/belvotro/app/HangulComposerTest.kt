package org.belvotro.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HangulComposerTest {
    private fun type(composer: HangulComposer, keys: String): String =
        keys.map { composer.input(it).committed }.joinToString("")

    @Test
    fun twoSetKeysComposeSyllablesAndCarryTheFinalOver() {
        val composer = HangulComposer()
        // ㅇㅏㄴ ㄴㅕㅇ: the second ㄴ cannot join the first as a double final, so 안 is committed.
        assertEquals("안", type(composer, "dkssud"))
        assertEquals("녕", composer.flush())
        // ㄷㅏㄹㄱ + ㅏ: the vowel takes the second half of the compound final ㄺ.
        assertEquals("달", type(composer, "ekfrk"))
        assertEquals("가", composer.composingText)
    }
}
