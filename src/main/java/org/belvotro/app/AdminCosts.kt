/*
 * Turns cost filters into a URL query string: costRange maps the period to a half-open day range
 * in Seoul time as epoch seconds, and costQuery keeps the non-blank filters, each encoded by
 * costEncode.
 */
package org.belvotro.app

import java.net.URLEncoder
import java.time.LocalDate
import java.time.ZoneId

internal val costZone: ZoneId = ZoneId.of("Asia/Seoul")

internal fun costRange(filters: CostFilters, today: LocalDate = LocalDate.now(costZone)): Pair<Long, Long> {
    // Any unrecognised period falls back to month-to-date; on the 15th, "week" runs from the 9th
    // to the start of the 16th.
    val dates = when (filters.period) {
        "week" -> today.minusDays(6) to today.plusDays(1)
        "last_month" -> today.withDayOfMonth(1).minusMonths(1) to today.withDayOfMonth(1)
        "custom" -> LocalDate.parse(filters.startDate) to LocalDate.parse(filters.endDate).plusDays(1)
        else -> today.withDayOfMonth(1) to today.plusDays(1)
    }
    // Empty or reversed ranges, such as a custom end before its start, fail with
    // IllegalArgumentException.
    require(dates.first < dates.second)
    return dates.first.atStartOfDay(costZone).toEpochSecond() to
        dates.second.atStartOfDay(costZone).toEpochSecond()
}

/**
 * URLEncoder writes spaces as plus, so this turns them into %20; a literal plus is already encoded
 * as %2B.
 */
internal fun costEncode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

internal fun costQuery(filters: CostFilters): String {
    val (start, end) = costRange(filters)
    return listOf(
        "start" to start.toString(),
        "end" to end.toString(),
        "end_exclusive" to "true",
        "model" to filters.model,
        "user_id" to filters.user,
        "stage" to filters.stage,
        "reasoning_effort" to filters.reasoning,
        "status" to filters.status
    ).filter { it.second.isNotBlank() }.joinToString("&") { "${it.first}=${costEncode(it.second)}" }
}
