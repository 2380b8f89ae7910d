package org.belvotro.app

import android.content.Context
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

fun commandDigest(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

fun calendarOwner(context: Context): String {
    val (deviceId, _, serverId, accessId) = CommandMemory.identity(context)
    // NUL separator keeps field boundaries distinct, so shifting characters between ids cannot
    // produce the same digest.
    return commandDigest(listOf(deviceId, serverId, accessId).joinToString("\u0000"))
}

fun calendarEventId(requestId: String): String =
    commandDigest("belvotro-calendar:$requestId")

fun calendarDates(start: String, end: String, zone: ZoneId): Pair<String, String> {
    // Calendar events must cite unambiguous local times instead of guessing a DST offset.
    fun parse(value: String): String {
        val local = LocalDateTime.parse(value)
        val rules = zone.rules
        // Empty during a DST gap, two during an overlap; either way the require rejects the time
        // instead of shifting it.
        val offsets = rules.getValidOffsets(local)
        require(offsets.size == 1) { "ambiguous time" }
        return local.atOffset(offsets.single()).toString()
    }
    val parsedStart = parse(start)
    val parsedEnd = parse(end)
    // End must be strictly later; equal instants fail. Comparing parsed instants, not strings,
    // respects differing offsets across a DST change.
    require(OffsetDateTime.parse(parsedEnd).isAfter(OffsetDateTime.parse(parsedStart)))
    return parsedStart to parsedEnd
}
