package org.belvotro.app

import java.math.BigDecimal

/** Parses a decimal amount with at most six fractional digits into microcredits; null if malformed or outside 1..10^15. */
fun grantMicrocredits(text: String): Long? {
    val value = text.trim()
    // The regex rejects signs, exponents and more than six decimals, so movePointRight(6) always
    // yields an integer; "1.5" becomes 1500000.
    if (!value.matches(Regex("[0-9]+(?:\\.[0-9]{1,6})?")) || value.length > 32) return null
    val result = runCatching { BigDecimal(value).movePointRight(6).longValueExact() }.getOrNull()
        ?: return null
    // The upper bound 10^15 microcredits is 10^9 whole credits.
    return result.takeIf { it in 1..1_000_000_000_000_000L }
}
