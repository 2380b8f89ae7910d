/*
 * Allows at most one text insertion into a keyboard target and works out where a selection sits in
 * the full field; resolveKeyboardOffset fills an unknown offset using extracted text from the same
 * field.
 */
package org.belvotro.app

class KeyboardInsertionGuard(val target: KeyboardTarget) {
    var invalidated = false
        private set
    var attempted = false
        private set

    fun invalidate() {
        invalidated = true
    }

    fun observe(current: KeyboardTarget?) {
        if (current != target) invalidate()
    }

    /**
     * Returns true at most once; after the target changes or invalidate is called, every later
     * claim returns false, even if the target changes back.
     */
    fun claim(current: KeyboardTarget?): Boolean {
        observe(current)
        if (invalidated || attempted) return false
        attempted = true
        return true
    }
}

fun resolveKeyboardOffset(
    value: KeyboardTarget,
    extracted: KeyboardTarget?,
): KeyboardTarget? {
    if (
        value.start < 0 ||
        value.start > value.text.length ||
        value.end < 0 ||
        value.end > value.text.length
    ) {
        return null
    }
    if (value.offset >= 0) return value
    // Only an offset of exactly -1 counts as unknown; any other negative value, or no usable
    // extracted offset, gives null.
    if (value.offset != -1 || extracted == null || extracted.offset < 0) return null
    if (
        extracted.epoch != value.epoch ||
        extracted.packageName != value.packageName ||
        extracted.fieldId != value.fieldId
    ) {
        return null
    }
    if (
        extracted.start < 0 ||
        extracted.start > extracted.text.length ||
        extracted.end < 0 ||
        extracted.end > extracted.text.length
    ) {
        return null
    }
    // The value's text must appear in the extracted text at delta, with start and end shifted by
    // the same amount; starts of 2 and 7 give delta 5, so "ab" must match extracted text 5..7.
    val delta = extracted.start - value.start
    if (
        delta < 0 ||
        delta.toLong() + value.text.length > extracted.text.length ||
        extracted.end - value.end != delta ||
        extracted.text.substring(delta, delta + value.text.length) != value.text
    ) {
        return null
    }
    // Adding as Long prevents a wrap past Int.MAX_VALUE before the range check.
    val offset = extracted.offset.toLong() + delta
    if (offset > Int.MAX_VALUE) return null
    return value.copy(offset = offset.toInt())
}
