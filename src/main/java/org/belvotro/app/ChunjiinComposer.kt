/*
 * Turns Cheonjiin keypad taps into Hangul text using a stack of frames, each holding an anchor
 * syllable, the token typed onto it, and the evaluated Result. input, inputPunctuation and the
 * space key either extend the last token in place or push a new token onto the current syllable.
 * evaluate then calls consonant or vowel to decide what joins the syllable and what spills into a
 * finished prefix. When a prefix exists, settlePrefix commits it and replays the token on a fresh
 * stack. Each call returns an Edit pairing committed text with the new composing text.
 */
package org.belvotro.app

/**
 * Composes Hangul syllables from Cheonjiin keypad input.
 *
 * Every keystroke pushes a frame onto a history stack, so backspace undoes a
 * single tap or stroke rather than a whole jamo.
 */
class ChunjiinComposer {
    /**
     * Consonant taps count presses of one group key, Vowel strokes hold the raw key sequence
     * looked up in VOWELS, and Punctuation taps cycle through ".,?!".
     */
    private sealed interface Token {
        data class Consonant(val group: Char, val taps: Int = 1) : Token
        data class Vowel(val strokes: String) : Token
        data class Punctuation(val taps: Int = 1) : Token
    }

    private data class Syllable(
        val initial: Char? = null,
        val medial: Char? = null,
        val final: Char? = null,
    ) {
        /**
         * A full syllable uses the Unicode composition formula; for example ㅎ (index 18) with ㅏ
         * (index 0) and no final gives 0xAC00 + (18*21+0)*28 = 0xD558, which is 하. A lone initial
         * or a lone medial is returned as that jamo.
         */
        fun text(): String = when {
            initial == null -> medial?.toString().orEmpty()
            medial == null -> initial.toString()
            else -> {
                val l = INITIALS.indexOf(initial)
                val v = MEDIALS.indexOf(medial)
                val t = final?.let { FINALS.indexOf(it) } ?: 0
                (0xAC00 + (l * 21 + v) * 28 + t).toChar().toString()
            }
        }
    }

    /**
     * prefix is finished text the token pushed out of the syllable, pendingText is shown after the
     * syllable without joining it, and rebasedAnchor is the syllable that settlePrefix replays
     * onto.
     */
    private data class Result(
        val prefix: String = "",
        val syllable: Syllable,
        val pendingText: String = "",
        val rebasedAnchor: Syllable = Syllable(),
    ) {
        fun text(): String = prefix + syllable.text() + pendingText
    }

    private data class Frame(
        val anchor: Syllable = Syllable(),
        val token: Token? = null,
        val result: Result = Result(syllable = anchor),
    )

    /**
     * The stack starts with one empty Frame, and clear() restores it, so frame never fails and
     * backspace can always fall back to that base frame.
     */
    private val history = mutableListOf(Frame())
    private val frame: Frame get() = history.last()
    val composingText: String get() = frame.result.text()

    fun input(key: Char): HangulComposer.Edit {
        // The jungseong araea is treated like the compatibility araea key.
        val keyboardKey = if (key == '\u119E') '\u318D' else key
        /**
         * Space after punctuation commits it with a trailing space; with nothing composing it
         * emits a bare space; otherwise it only commits, ending the syllable.
         */
        if (keyboardKey == ' ') {
            return when (frame.token) {
                is Token.Punctuation -> HangulComposer.Edit(flush() + " ", "")
                else -> if (composingText.isEmpty()) HangulComposer.Edit(" ", "") else nextSyllable()
            }
        }

        val last = frame.token
        /**
         * The same consonant key again bumps taps, so ㄱ pressed three times reaches ㄲ. A vowel key
         * extends the strokes only while the longer sequence is still a VOWELS key, so ㅣ then ㆍ
         * gives ㅏ.
         */
        val transition = when {
            keyboardKey in GROUPS && last is Token.Consonant && last.group == keyboardKey ->
                last.copy(taps = last.taps + 1)
            keyboardKey in VOWEL_KEYS && last is Token.Vowel && last.strokes + keyboardKey in VOWELS ->
                Token.Vowel(last.strokes + keyboardKey)
            else -> null
        }
        if (transition != null) {
            // The new frame reuses the old anchor, so it replaces the previous tap's result while
            // the earlier frame stays for backspace.
            append(frame.anchor, transition)
            return HangulComposer.Edit("", composingText)
        }

        val token = when {
            keyboardKey in GROUPS -> Token.Consonant(keyboardKey)
            keyboardKey in VOWEL_KEYS -> Token.Vowel(keyboardKey.toString())
            else -> return HangulComposer.Edit(flush() + key, "")
        }
        /**
         * Text finished by the previous token is committed before the new token is pushed onto the
         * previous result's syllable.
         */
        val committed = settlePrefix()
        append(frame.result.syllable, token)
        return HangulComposer.Edit(committed, composingText)
    }
    fun process(key: Char): HangulComposer.Edit = input(key)

    /**
     * The first press commits any composing text; later presses cycle ".,?!" on an empty anchor.
     */
    fun inputPunctuation(): HangulComposer.Edit {
        val token = frame.token
        return if (token is Token.Punctuation) {
            append(Syllable(), token.copy(taps = token.taps + 1))
            HangulComposer.Edit("", composingText)
        } else {
            val committed = flush()
            append(Syllable(), Token.Punctuation())
            HangulComposer.Edit(committed, composingText)
        }
    }

    fun backspace(): HangulComposer.Edit {
        // Drops one tap or stroke, but never the base frame.
        if (history.size > 1) history.removeAt(history.lastIndex)
        return HangulComposer.Edit("", composingText)
    }

    fun nextSyllable(): HangulComposer.Edit = HangulComposer.Edit(flush(), "")
    fun flush(): String = composingText.also { clear() }
    fun cancel(): HangulComposer.Edit {
        clear()
        return HangulComposer.Edit()
    }

    private fun clear() {
        history.clear()
        history += Frame()
    }

    private fun append(anchor: Syllable, token: Token) {
        history.add(Frame(anchor, token, evaluate(anchor, token)))
    }

    /**
     * Returns the text finished by the current frame and rebuilds the history on the
     * rebased anchor, replaying the last token tap by tap so backspace stays granular.
     */
    private fun settlePrefix(): String {
        val r = frame.result
        // Pending araea or punctuation cannot join a new syllable, so everything composed is
        // committed. With no prefix, nothing is committed and the history stays intact.
        if (r.pendingText.isNotEmpty()) {
            return composingText.also { clear() }
        }
        if (r.prefix.isEmpty()) return ""

        val anchor = r.rebasedAnchor
        val token = frame.token
        clear()
        // Example: 갑 followed by ㅏ leaves prefix 가 and rebasedAnchor ㅂ; this rebuilds the stack as
        // ㅂ, then 비, then 바, so backspace steps back through the strokes.
        if (anchor != Syllable()) {
            history += Frame(anchor)
        }
        when (token) {
            is Token.Consonant -> repeat(token.taps) { append(anchor, token.copy(taps = it + 1)) }
            is Token.Vowel -> token.strokes.indices.forEach { append(anchor, Token.Vowel(token.strokes.substring(0, it + 1))) }
            else -> Unit
        }
        return r.prefix
    }

    private fun evaluate(anchor: Syllable, token: Token): Result = when (token) {
        is Token.Consonant -> {
            val group = GROUPS.getValue(token.group)
            // Taps wrap around the group; ㄴ pressed three times gives (3-1)%2 = 0, which is ㄴ
            // again.
            consonant(anchor, group[(token.taps - 1) % group.length])
        }
        is Token.Vowel -> VOWELS.getValue(token.strokes)?.let { vowel(anchor, it) }
            ?: Result(syllable = anchor, pendingText = if (token.strokes.length == 1) "ㆍ" else "\u11A2")
        is Token.Punctuation -> Result(
            syllable = anchor,
            pendingText = ".,?!"[(token.taps - 1) % 4].toString(),
        )
    }

    private fun consonant(anchor: Syllable, jamo: Char): Result = when {
        anchor == Syllable() -> Result(syllable = Syllable(initial = jamo))
        anchor.initial != null && anchor.medial != null -> {
            val current = anchor.final
            val paired = current?.let { FINAL_PAIRS[it to jamo] }
            when {
                // A jamo fills an empty final slot if FINALS allows it, or joins the existing
                // final through FINAL_PAIRS, so 갈 plus ㄱ gives 갉. ㄸ, ㅃ and ㅉ are not in FINALS, so
                // they always start a new syllable.
                current == null && jamo in FINALS -> Result(syllable = anchor.copy(final = jamo))
                paired != null -> Result(syllable = anchor.copy(final = paired))
                else -> Result(prefix = anchor.text(), syllable = Syllable(initial = jamo))
            }
        }
        else -> Result(prefix = anchor.text(), syllable = Syllable(initial = jamo))
    }

    private fun vowel(anchor: Syllable, v: Char): Result {
        if (anchor.medial == null) return Result(syllable = anchor.copy(medial = v))
        // A trailing final, or the second half of a cluster, moves to start the new syllable; for
        // example 닭 plus ㅏ gives prefix 달 and syllable 가.
        anchor.final?.let { final ->
            val split = FINAL_SPLITS[final]
            val retained = split?.first
            val moved = split?.second ?: final
            return Result(
                prefix = anchor.copy(final = retained).text(),
                syllable = Syllable(initial = moved, medial = v),
                rebasedAnchor = Syllable(initial = moved),
            )
        }
        // An open syllable is complete, so the vowel starts a new syllable with no initial.
        return Result(prefix = anchor.text(), syllable = Syllable(medial = v))
    }

    companion object {
        /**
         * The order of these strings sets the indices used by Syllable.text; FINALS index 0 is the
         * no-final slot.
         */
        private const val INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ"
        private const val MEDIALS = "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ"
        private const val FINALS = "\u0000ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ"
        private const val VOWEL_KEYS = "ㅣㆍㅡ"

        private val GROUPS = mapOf(
            'ㄱ' to "ㄱㅋㄲ",
            'ㄴ' to "ㄴㄹ",
            'ㄷ' to "ㄷㅌㄸ",
            'ㅂ' to "ㅂㅍㅃ",
            'ㅅ' to "ㅅㅎㅆ",
            'ㅈ' to "ㅈㅊㅉ",
            'ㅇ' to "ㅇㅁ",
        )

        /**
         * Intermediate sequences map to null so that stroke transitions can pass through them.
         */
        private val VOWELS = mapOf(
            "ㆍ" to null,
            "ㆍㆍ" to null,
            "ㅣ" to 'ㅣ',
            "ㅡ" to 'ㅡ',
            "ㅣㆍ" to 'ㅏ',
            "ㅣㆍㅣ" to 'ㅐ',
            "ㅣㆍㆍ" to 'ㅑ',
            "ㅣㆍㆍㅣ" to 'ㅒ',
            "ㆍㅣ" to 'ㅓ',
            "ㆍㅣㅣ" to 'ㅔ',
            "ㆍㆍㅣ" to 'ㅕ',
            "ㆍㆍㅣㅣ" to 'ㅖ',
            "ㆍㅡ" to 'ㅗ',
            "ㆍㅡㅣㆍ" to 'ㅘ',
            "ㆍㅡㅣㆍㅣ" to 'ㅙ',
            "ㆍㅡㅣ" to 'ㅚ',
            "ㆍㆍㅡ" to 'ㅛ',
            "ㅡㆍ" to 'ㅜ',
            "ㅡㆍㆍㅣ" to 'ㅝ',
            "ㅡㆍㆍㅣㅣ" to 'ㅞ',
            "ㅡㆍㅣ" to 'ㅟ',
            "ㅡㆍㆍ" to 'ㅠ',
            "ㅡㅣ" to 'ㅢ',
        )

        private val FINAL_PAIRS = mapOf(
            ('ㄱ' to 'ㅅ') to 'ㄳ',
            ('ㄴ' to 'ㅈ') to 'ㄵ',
            ('ㄴ' to 'ㅎ') to 'ㄶ',
            ('ㄹ' to 'ㄱ') to 'ㄺ',
            ('ㄹ' to 'ㅁ') to 'ㄻ',
            ('ㄹ' to 'ㅂ') to 'ㄼ',
            ('ㄹ' to 'ㅅ') to 'ㄽ',
            ('ㄹ' to 'ㅌ') to 'ㄾ',
            ('ㄹ' to 'ㅍ') to 'ㄿ',
            ('ㄹ' to 'ㅎ') to 'ㅀ',
            ('ㅂ' to 'ㅅ') to 'ㅄ',
        )
        /**
         * Inverts FINAL_PAIRS, mapping each cluster to its kept and moved consonants.
         */
        private val FINAL_SPLITS = FINAL_PAIRS.entries.associate { it.value to it.key }
    }
}
