/*
 * Turns credit data held in JSON into display text: microcredit integers become plain decimal
 * amounts, the policy's "rates" and "minimum_rates" maps (keyed by group, then model) yield rate
 * labels and cost estimates, and timestamps become formatted dates. creditAmount is the formatter
 * every other function uses for amounts. estimateCredits looks up the rate and minimum and then
 * hands them to creditEstimate for the arithmetic. CreditAccount reads fields straight from an
 * account JSONObject and shows a localized "unknown" text wherever a field is absent or null.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DateFormat
import java.time.Instant
import java.util.Date
import java.util.TimeZone

import org.json.JSONObject

// Microcredits to a plain credit amount (six decimal places).
internal fun creditAmount(value: Long): String =
    BigDecimal.valueOf(value, 6).stripTrailingZeros().toPlainString()

/**
 * Returns null when the credits object, the group, or the model's rate is missing or null, when
 * the rate is not numeric (optLong gives -1), or when it is negative.
 */
internal fun ModelAccessPolicy.creditRate(group: String, model: String): String? {
    val rate = credits?.optJSONObject("rates")
        ?.optJSONObject(group)
        ?.takeIf { it.has(model) && !it.isNull(model) }
        ?.optLong(model, -1)
        ?.takeIf { it >= 0 }
        ?: return null
    // The minimum is optional: if it is absent, null or negative, it stays null and no minimum
    // text is added.
    val minimum = credits?.optJSONObject("minimum_rates")
        ?.optJSONObject(group)
        ?.takeIf { it.has(model) && !it.isNull(model) }
        ?.optLong(model)
        ?.takeIf { it >= 0 }
    // Rates in the "dictation" and "realtime" groups are shown per minute; every other group is
    // shown per characters.
    val unit = if (group in setOf("dictation", "realtime")) {
        appText(R.string.credits_per_minute, creditAmount(rate))
    } else {
        appText(R.string.credits_per_characters, creditAmount(rate))
    }
    // listOfNotNull drops the minimum when it is null, so the result is either the rate text alone
    // or "rate · minimum".
    return listOfNotNull(
        unit,
        minimum?.let { appText(R.string.credits_minimum, creditAmount(it)) },
    ).joinToString(" · ")
}

// The rate is per 1000 characters, rounded up and never below the minimum.
internal fun creditEstimate(characters: Int, rate: Long, minimum: Long): Long {
    // A zero or negative count returns 0 before the minimum is applied, so empty input is never
    // charged the minimum.
    if (characters <= 0) return 0
    // BigDecimal keeps the rate × characters product from overflowing Long. For example, rate 15
    // and 1234 characters give 18510, and 18510 / 1000 = 18.51 rounds up to 19. A minimum of 20
    // would then return 20. longValueExact throws ArithmeticException if the result does not fit
    // in a Long.
    return BigDecimal.valueOf(rate)
        .multiply(BigDecimal.valueOf(characters.toLong()))
        .divide(BigDecimal.valueOf(1000), 0, RoundingMode.CEILING)
        .longValueExact()
        .coerceAtLeast(minimum)
}

/**
 * A Number is read as epoch seconds and may have a fraction (1.5 becomes 1500 ms). A String must
 * be an ISO-8601 instant. Any other type, or a string that fails to parse, gives the "unknown"
 * text.
 */
internal fun creditDate(value: Any?): String {
    val milliseconds = when (value) {
        is Number -> (value.toDouble() * 1000).toLong()
        is String -> runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
        else -> null
    } ?: return appText(R.string.credits_unknown)
    // The time is shown in the device locale's date-time style, but the zone is always Asia/Seoul,
    // which is why the " (KST)" suffix is added.
    return DateFormat.getDateTimeInstance().apply {
        timeZone = TimeZone.getTimeZone("Asia/Seoul")
    }.format(Date(milliseconds)) + " (KST)"
}

/**
 * Uses the same rate lookup as creditRate, so a model without a usable rate gives null rather than
 * an estimate.
 */
internal fun ModelAccessPolicy.estimateCredits(group: String, model: String, text: String): Long? {
    val rate = credits?.optJSONObject("rates")
        ?.optJSONObject(group)
        ?.takeIf { it.has(model) && !it.isNull(model) }
        ?.optLong(model, -1)
        ?.takeIf { it >= 0 }
        ?: return null
    // Empty text gives null (no estimate), not 0.
    if (text.isEmpty()) return null
    // Unlike creditRate, an absent, null or non-numeric minimum becomes 0 here, so coerceAtLeast
    // has no effect.
    val minimum = credits?.optJSONObject("minimum_rates")
        ?.optJSONObject(group)
        ?.optLong(model, 0)
        ?: 0
    // Counts Unicode code points, so a surrogate pair such as an emoji counts as one character.
    // runCatching turns an overflow from longValueExact into null.
    return runCatching { creditEstimate(text.codePointCount(0, text.length), rate, minimum) }.getOrNull()
}

@Composable
internal fun CreditAccount(credits: JSONObject) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An explicit "status" string wins; otherwise it comes from "enabled", which defaults to
        // true and therefore to "active".
        val status = credits.optString(
            "status",
            if (credits.optBoolean("enabled", true)) "active" else "disabled",
        )
        // Any status other than "exempt" or "disabled" is labeled active.
        val statusLabel = when (status) {
            "exempt" -> appText(R.string.credits_exempt)
            "disabled" -> appText(R.string.credits_disabled)
            else -> appText(R.string.credits_active)
        }
        Text(statusLabel, style = MaterialTheme.typography.titleMedium)
        // The has/isNull check tells a missing grant, shown as unknown, apart from a real zero
        // grant.
        Text(
            appText(
                R.string.credits_monthly,
                if (credits.has("monthly_grant_microcredits") && !credits.isNull("monthly_grant_microcredits")) {
                    creditAmount(credits.optLong("monthly_grant_microcredits"))
                } else {
                    appText(R.string.credits_unknown)
                },
            ),
        )
        Text(
            appText(R.string.credits_renewal, creditDate(credits.opt("next_renewal_at"))),
            color = QuietColors.muted,
        )
        Text(
            appText(
                R.string.credits_expiring,
                if (credits.has("expiring_microcredits") && !credits.isNull("expiring_microcredits")) {
                    creditAmount(credits.optLong("expiring_microcredits"))
                } else {
                    appText(R.string.credits_unknown)
                },
            ),
            color = QuietColors.muted,
        )
        // The period row appears only when "period" is a JSON object.
        credits.optJSONObject("period")?.let { period ->
            Text(
                appText(
                    R.string.credits_period,
                    creditDate(period.opt("starts_at")),
                    creditDate(period.opt("ends_at")),
                ),
                color = QuietColors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            appText(R.string.credits_no_rollover),
            color = QuietColors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        // These rows appear only for positive amounts; when the key is absent, optLong gives 0,
        // which hides the row.
        if (credits.optLong("legacy_microcredits") > 0) {
            Text(
                appText(R.string.credits_legacy, creditAmount(credits.optLong("legacy_microcredits"))),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (credits.optLong("previous_reserved_microcredits") > 0) {
            Text(
                appText(R.string.credits_previous_reserved, creditAmount(credits.optLong("previous_reserved_microcredits"))),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            appText(R.string.credits_available,
                if (credits.has("available_microcredits") && !credits.isNull("available_microcredits")) {
                    creditAmount(credits.optLong("available_microcredits"))
                } else {
                    appText(R.string.credits_unknown)
                }),
            style = MaterialTheme.typography.titleLarge)
        Text(appText(R.string.credits_reserved,
            if (credits.has("reserved_microcredits") && !credits.isNull("reserved_microcredits")) {
                creditAmount(credits.optLong("reserved_microcredits"))
            } else {
                appText(R.string.credits_unknown)
            }),
            color = QuietColors.muted)
        Text(appText(R.string.credits_recent), style = MaterialTheme.typography.titleMedium)
        val recent = credits.optJSONArray("recent_transactions")
        // A missing array and an empty array both show the empty-history text.
        if (recent == null || recent.length() == 0) {
            Text(appText(R.string.credits_empty), color = QuietColors.muted)
        } else {
            for (index in 0 until recent.length()) {
                // Entries that are not JSON objects are skipped without showing anything.
                val transaction = recent.optJSONObject(index) ?: continue
                val kind = transaction.optString("kind")
                // Several spellings of a kind share one label, and unrecognized kinds get the
                // generic transaction label.
                val kindLabel = when (kind) {
                    "charge", "settle", "debit" -> appText(R.string.credits_debit)
                    "expire", "expiry", "expiration" -> appText(R.string.credits_expiration)
                    "refund" -> appText(R.string.credits_refund)
                    "manual_grant", "grant", "initial_grant", "monthly_grant", "monthly_upgrade" ->
                        appText(R.string.credits_grant)
                    "release" -> appText(R.string.credits_release)
                    "reserve" -> appText(R.string.credits_reserve)
                    else -> appText(R.string.credits_transaction)
                }
                // Numeric epoch seconds are formatted in the device's default zone without
                // creditDate's KST conversion. Any other value is shown as its raw string, and a
                // missing value gives "".
                val created = transaction.opt("created_at").let { value ->
                    if (value is Number) {
                        DateFormat.getDateTimeInstance()
                            .format(Date((value.toDouble() * 1000).toLong()))
                    } else {
                        transaction.optString("created_at")
                    }
                }
                val amount = appText(
                    R.string.credits_amount,
                    creditAmount(
                        if (transaction.optString("kind") in setOf("reserve", "release")) {
                            // Reserve and release entries prefer "reserved_microcredits", then
                            // fall back to "amount_microcredits", then to 0.
                            transaction.optLong("reserved_microcredits", transaction.optLong("amount_microcredits"))
                        } else {
                            transaction.optLong("amount_microcredits")
                        },
                    ),
                )
                // The model and reason appear only when LocalModelInformationVisible is true;
                // otherwise they are blank and filtered out below.
                val model = if (LocalModelInformationVisible.current) {
                    transaction.optString("model", "")
                } else {
                    ""
                }
                val reason = if (LocalModelInformationVisible.current) {
                    transaction.optString("reason", "")
                } else {
                    ""
                }
                // Blank parts and the literal "null" text are dropped, so a row with only a date,
                // kind and amount reads "date · kind · amount".
                val details = listOf(created, kindLabel, amount, model, reason)
                    .filter { it.isNotBlank() && it != "null" }
                    .joinToString(" · ")
                Text(details, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
