/*
 * Turns Latin keystrokes into Hangul syllables, one syllable at a time. Each key maps to a jamo,
 * and vowel or consonant then either extends the current syllable or commits it and starts a new
 * one. Each accepted step is pushed onto history, so backspace undoes one keystroke by popping it.
 */
package org.belvotro.app

class HangulComposer {
    data class Edit(
        val committed: String = "",
        val composing: String = "",
    )

    private data class State(
        val initial: Char? = null,
        val medial: Char? = null,
        val final: Char? = null,
    ) {
        fun text(): String {
            if (initial == null) return medial?.toString().orEmpty()
            if (medial == null) return initial.toString()
            // Index 0 of FINALS is a placeholder, so a missing final adds 0. For example, ㅎ(18),
            // ㅏ(0) and ㄴ(4) give 18*588 + 0 + 0xAC00 + 4 = 0xD55C, which is 한.
            val finalIndex = final?.let(FINALS::indexOf) ?: 0
            // Precomposed syllable: U+AC00 + (initial * 21 + medial) * 28 + final
            return (INITIALS.indexOf(initial) * 21 * 28 + MEDIALS.indexOf(medial) * 28 + 0xAC00 + finalIndex).toChar().toString()
        }
    }

    /**
     * Holds one state per accepted step and always starts with an empty State, which backspace
     * never pops.
     */
    private val history = mutableListOf(State())
    private val state: State get() = history.last()

    val composingText: String get() = state.text()

    fun input(key: Char): Edit {
        // A key with no jamo commits the syllable in progress, followed by the raw key.
        val jamo = jamoForKey(key) ?: return Edit(committed = flush() + key)
        return if (jamo in MEDIALS) vowel(jamo) else consonant(jamo)
    }

    fun process(key: Char): Edit = input(key)

    fun backspace(): Edit {
        // Only the composing syllable is undone, and text already committed stays.
        if (history.size > 1) history.removeAt(history.lastIndex)
        return Edit(composing = composingText)
    }

    fun flush(): String {
        val text = composingText
        reset(State())
        return text
    }

    private fun append(next: State): Edit {
        history.add(next)
        return Edit(composing = composingText)
    }

    /**
     * Rebuilds history from scratch. The optional initial-only step lets backspace fall back to
     * just the moved consonant, and an empty next adds nothing.
     */
    private fun reset(next: State, transferredInitial: Char? = null) {
        history.clear()
        history.add(State())
        if (transferredInitial != null) history.add(State(initial = transferredInitial))
        if (next != State()) history.add(next)
    }

    private fun replace(next: State): Edit {
        val before = composingText
        reset(next)
        return Edit(committed = before, composing = composingText)
    }

    private fun consonant(jamo: Char): Edit {
        val current = state
        return when {
            current.initial == null && current.medial == null -> append(State(initial = jamo))
            current.initial != null && current.medial != null -> {
                // ㄸ, ㅃ and ㅉ are not in FINALS, so they fall through and start a new syllable.
                if (current.final == null && jamo in FINALS) return append(current.copy(final = jamo))
                // With no final, the elvis returns early. With a final, a listed pair such as ㄹ
                // then ㄱ becomes ㄺ.
                FINAL_PAIRS[(current.final ?: return replace(State(initial = jamo))) to jamo]
                    ?.let { return append(current.copy(final = it)) }
                replace(State(initial = jamo))
            }
            else -> replace(State(initial = jamo))
        }
    }

    private fun vowel(jamo: Char): Edit {
        val current = state
        when {
            current.medial == null -> return append(current.copy(medial = jamo))
            current.final != null -> {
                // The final consonant (or the second half of a compound final) moves to the next syllable
                val split = FINAL_SPLITS[current.final]
                // For example, 닭 plus ㅏ commits 달 and composes 가, and 간 plus ㅏ commits 가 and
                // composes 나.
                val firstText = current.copy(final = split?.first).text()
                val nextInitial = split?.second ?: current.final
                reset(State(initial = nextInitial, medial = jamo), transferredInitial = nextInitial)
                return Edit(committed = firstText, composing = composingText)
            }
            else -> {
                // A vowel after a vowel combines, as ㅗ then ㅏ into ㅘ, or else commits and starts a
                // lone vowel.
                VOWEL_PAIRS[(current.medial ?: return replace(State(medial = jamo))) to jamo]
                    ?.let { return append(current.copy(medial = it)) }
                return replace(State(medial = jamo))
            }
        }
    }

    companion object {
        private const val INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ"
        private const val MEDIALS = "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ"
        private const val FINALS = "\u0000ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ"

        private val KEYS = "qwertyuiopasdfghjklzxcvbnm".zip("ㅂㅈㄷㄱㅅㅛㅕㅑㅐㅔㅁㄴㅇㄹㅎㅗㅓㅏㅣㅋㅌㅊㅍㅠㅜㅡ").toMap()
        private val SHIFT_KEYS = mapOf('Q' to 'ㅃ', 'W' to 'ㅉ', 'E' to 'ㄸ', 'R' to 'ㄲ', 'T' to 'ㅆ', 'O' to 'ㅒ', 'P' to 'ㅖ')
        private val VOWEL_PAIRS = mapOf(
            ('ㅗ' to 'ㅏ') to 'ㅘ', ('ㅗ' to 'ㅐ') to 'ㅙ', ('ㅗ' to 'ㅣ') to 'ㅚ',
            ('ㅜ' to 'ㅓ') to 'ㅝ', ('ㅜ' to 'ㅔ') to 'ㅞ', ('ㅜ' to 'ㅣ') to 'ㅟ',
            ('ㅡ' to 'ㅣ') to 'ㅢ', ('ㅘ' to 'ㅣ') to 'ㅙ', ('ㅝ' to 'ㅣ') to 'ㅞ',
        )
        private val FINAL_PAIRS = mapOf(
            ('ㄱ' to 'ㅅ') to 'ㄳ', ('ㄴ' to 'ㅈ') to 'ㄵ', ('ㄴ' to 'ㅎ') to 'ㄶ',
            ('ㄹ' to 'ㄱ') to 'ㄺ', ('ㄹ' to 'ㅁ') to 'ㄻ', ('ㄹ' to 'ㅂ') to 'ㄼ',
            ('ㄹ' to 'ㅅ') to 'ㄽ', ('ㄹ' to 'ㅌ') to 'ㄾ', ('ㄹ' to 'ㅍ') to 'ㄿ',
            ('ㄹ' to 'ㅎ') to 'ㅀ', ('ㅂ' to 'ㅅ') to 'ㅄ',
        )
        /**
         * Inverts FINAL_PAIRS so that each compound final maps back to its two parts.
         */
        private val FINAL_SPLITS = FINAL_PAIRS.entries.associate { (pair, result) -> result to pair }

        /**
         * Jamo pass through as they are, and shifted keys give doubled consonants or ㅒ/ㅖ. Other
         * letters are looked up lowercased, and anything else gives null.
         */
        fun jamoForKey(key: Char): Char? = when {
            key in INITIALS || key in MEDIALS -> key
            key in SHIFT_KEYS -> SHIFT_KEYS[key]
            else -> KEYS[key.lowercaseChar()]
        }
    }
}
