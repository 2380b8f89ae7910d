/*
 * Creates events in the user's primary Google Calendar through the Calendar REST API while
 * guarding against duplicates. Each request id maps to a fixed event id, and a SHA-256 fingerprint
 * is built from the account, title, times, location and zone. Before any POST, the attempt is
 * committed to private preferences as "sent". When a send fails, is cancelled or returns something
 * unclear, reconcile fetches the event by that id and compares the fingerprint. pending and
 * checkPending let callers resolve leftover attempts later, and cancellation works through a
 * shared volatile flag plus the in-flight Call.
 */
package org.belvotro.app

import android.accounts.Account
import android.content.Context
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The default client makes exactly one attempt per call: it does not retry on connection failure,
 * follows no redirects, and limits the whole call to 15 seconds.
 */
class CalendarCommands(
  private val context: Context,
  private val http: OkHttpClient = OkHttpClient.Builder()
    .callTimeout(15, TimeUnit.SECONDS)
    .retryOnConnectionFailure(false)
    .followRedirects(false)
    .followSslRedirects(false)
    .build(),
) {
  /**
   * Holds the create call in flight so cancel() on another thread can abort it; createOrCheck
   * clears it in its finally block.
   */
  @Volatile private var call: Call? = null
  /**
   * Once cancel() sets this flag, it stays true until resetCancellation(). Until then every
   * createOrCheck only looks events up and never POSTs.
   */
  @Volatile private var cancelled = false
  /**
   * Keys are commandDigest("owner:requestId"), and each value is the JSON record written by
   * recordAttempt.
   */
  private val attempts = context.getSharedPreferences("calendar_command_attempts", Context.MODE_PRIVATE)

  /**
   * Values that are not JSON strings are dropped. Only records for the current owner whose outcome
   * is still in doubt are returned.
   */
  fun pending(): List<JSONObject> =
    attempts.all.values.mapNotNull { runCatching { JSONObject(it as String) }.getOrNull() }
      .filter { it.optString("owner") == calendarOwner(context) && it.optString("state") in listOf("sent", "created_after_cancel") }

  /**
   * Only a confirmed matching event changes the stored record; every other outcome leaves it as it
   * was.
   */
  suspend fun checkPending(token: String, attempt: JSONObject): String = withContext(Dispatchers.IO) {
    if (attempt.optString("owner") != calendarOwner(context)) return@withContext "계정이 바뀌어 확인을 중단했습니다."
    // The id must be 64 characters from 0-9a-v, which lowercase hex from calendarEventId
    // satisfies. A failed require throws before the try block.
    val id = attempt.getString("id").also { require(it.matches(Regex("[0-9a-v]{64}"))) }
    val request = Request.Builder().url("https://www.googleapis.com/calendar/v3/calendars/primary/events/$id").header("Authorization", "Bearer $token").build()
    try {
      http.newCall(request).execute().use { response ->
        val existing = response.body?.string()?.let { runCatching { JSONObject(it) }.getOrNull() }
        // The event counts as this attempt's only if the response was 2xx, the id matches, the
        // status is not cancelled and the private fingerprint matches.
        val owned = response.isSuccessful && existing != null && existing.optString("id") == id &&
          existing.optString("status") != "cancelled" &&
          existing.optJSONObject("extendedProperties")?.optJSONObject("private")?.optString("belvotroFingerprint") == attempt.getString("fingerprint")
        if (owned) {
          // commit() writes synchronously, but unlike recordAttempt its result is not checked
          // here.
          attempt.put("state", "created"); attempts.edit().putString(attempt.getString("record_key"), attempt.toString()).commit()
          return@withContext "취소·중단 전에 일정이 등록됐습니다. 자동 삭제하지 않았습니다."
        }
        // On 401 the cached token is cleared so the next authorization can fetch a new one.
        if (response.code == 401) { clearToken(token); "권한이 만료됐습니다. 다시 연결해 주세요." }
        else "등록 여부를 확인하지 못했습니다. 원래 계정의 캘린더에서 확인해 주세요. 추가 생성하지 않았습니다."
      }
    } catch (e: Exception) { "등록 여부를 확인하지 못했습니다. 다시 확인할 수 있습니다." }
  }

  /**
   * The flag is set before the call is cancelled. If the call has been built but not yet stored,
   * the check before execute still sees the flag.
   */
  fun cancel() { cancelled = true; call?.cancel() }
  fun resetCancellation() { cancelled = false }

  fun authorization(email: String): Task<AuthorizationResult> =
    Identity.getAuthorizationClient(context).authorize(
      AuthorizationRequest.builder()
        .setAccount(Account(email, "com.google"))
        .setRequestedScopes(listOf(Scope(SCOPE)))
        .build(),
    )

  fun clearToken(token: String) {
    Identity.getAuthorizationClient(context).clearToken(ClearTokenRequest.builder().setToken(token).build())
  }

  suspend fun createOrCheck(
    token: String,
    account: String,
    owner: String,
    requestId: String,
    title: String,
    start: String,
    end: String,
    location: String,
    zone: ZoneId,
    checkOnly: Boolean = false,
  ): String = withContext(Dispatchers.IO) {
    // A blank title, a title over 120 characters or a location over 300 characters throws
    // IllegalArgumentException to the caller.
    require(title.isNotBlank() && title.length <= 120 && location.length <= 300)
    val (startTime, endTime) = calendarDates(start, end, zone)
    val id = calendarEventId(requestId)
    // NUL separators keep field boundaries distinct: title "a" with location "bc" hashes
    // differently from title "ab" with location "c".
    val digest = commandDigest(listOf(account, title, startTime, endTime, location, zone.id).joinToString("\u0000"))
    // Including the owner means the same request id under another identity gets its own record.
    val key = commandDigest("$owner:$requestId")
    val existingAttempt = attempts.getString(key, null)?.let(::JSONObject)
    // Reusing a request id with different content or a different account is refused before any
    // network call.
    if (existingAttempt != null && (existingAttempt.getString("fingerprint") != digest || existingAttempt.getString("account") != account)) {
      return@withContext "이 일정은 이미 등록 요청을 보냈습니다. 원래 등록 계정과 내용을 유지하고 등록 여부를 먼저 확인해 주세요."
    }
    if (checkOnly || cancelled) return@withContext reconcile(token, "https://www.googleapis.com/calendar/v3/calendars/primary/events", id, this, digest, key, account, owner)
    if (existingAttempt != null) {
      // On a retry, a GET decides first: 200 settles the result, 404 falls through to a new POST,
      // and any other code reconciles.
      val result = try { getEvent("https://www.googleapis.com/calendar/v3/calendars/primary/events", id, token, this) } catch (e: Exception) {
        return@withContext "등록 여부를 확인할 수 없어 추가 등록하지 않았습니다."
      }
      val (code, event) = result
      if (code == 200) return@withContext if (matchesEvent(id, digest, event))
        "이미 등록된 일정입니다. 중복 생성하지 않았습니다."
      else "같은 식별자의 다른 일정이 있어 등록을 중단했습니다."
      if (code != 404) return@withContext reconcile(token, "https://www.googleapis.com/calendar/v3/calendars/primary/events", id, this, digest, key, account, owner)
    }
    // This is the last gate before sending. It also rechecks the owner identity and whether the
    // app is still allowed.
    if (cancelled || !isActive || calendarOwner(context) != owner || !AppEntry.allowed(AppSettings(context))) return@withContext "등록 전에 취소했습니다."
    val event = JSONObject()
      .put("id", id).put("summary", title).put("location", location)
      .put("start", JSONObject().put("dateTime", startTime).put("timeZone", zone.id))
      .put("end", JSONObject().put("dateTime", endTime).put("timeZone", zone.id))
      .put("extendedProperties", JSONObject().put("private", JSONObject().put("belvotroFingerprint", digest)))
    val request = Request.Builder()
      .url("https://www.googleapis.com/calendar/v3/calendars/primary/events")
      .header("Authorization", "Bearer $token")
      .post(event.toString().toRequestBody("application/json".toMediaType())).build()
    // The record is committed before sending. If the commit fails, check throws
    // IllegalStateException, so no POST goes out without a record.
    recordAttempt(key, digest, account, id, owner, "sent")
    val call = http.newCall(request); this@CalendarCommands.call = call
    try {
      if (cancelled) return@withContext "등록 전에 취소했습니다. 식별자를 유지합니다."
      call.execute().use { response ->
        val creation = response.body?.string()?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (response.isSuccessful && matchesEvent(id, digest, creation)) {
          // If the coroutine was cancelled while the response arrived, the attempt is stored and
          // reported as created after cancel.
          if (!isActive) cancelled = true
          recordAttempt(key, digest, account, id, owner, if (cancelled) "created_after_cancel" else "created")
          return@use if (cancelled) "취소 전에 일정이 등록됐습니다. 자동 삭제하지 않았습니다." else "기본 Google 캘린더에 일정이 등록됐습니다."
        }
        // Any non-2xx response, or a body that does not match, is settled by looking the event up.
        reconcile(token, "https://www.googleapis.com/calendar/v3/calendars/primary/events", id, this, digest, key, account, owner)
      }
    } catch (error: Exception) {
      // The request may still have reached the server, so look the event up even if the coroutine was cancelled.
      if (!isActive) cancelled = true
      withContext(NonCancellable) { reconcile(token, "https://www.googleapis.com/calendar/v3/calendars/primary/events", id, this, digest, key, account, owner) }
    } finally { this@CalendarCommands.call = null }
  }

  /**
   * Returns the HTTP code together with the body parsed as JSON, or null if the body is missing or
   * unparsable; network errors propagate.
   */
  private fun getEvent(endpoint: String, id: String, token: String, scope: CoroutineScope): Pair<Int, JSONObject?> {
    val request = Request.Builder().url("$endpoint/$id").header("Authorization", "Bearer $token").build()
    return http.newCall(request).execute().use { it.code to it.body?.string()?.let { body -> runCatching { JSONObject(body) }.getOrNull() } }
  }

  /**
   * An event whose status is cancelled never matches, even when the id and fingerprint agree.
   */
  private fun matchesEvent(id: String, digest: String, item: JSONObject?) =
    item?.optString("id") == id && item.optString("status") != "cancelled" &&
      item.optJSONObject("extendedProperties")?.optJSONObject("private")?.optString("belvotroFingerprint") == digest

  /**
   * Replaces any earlier record under the key. Storing record_key lets checkPending rewrite the
   * same entry.
   */
  private fun recordAttempt(key: String, digest: String, account: String, id: String, owner: String, state: String) {
    check(attempts.edit().putString(key, JSONObject().put("fingerprint", digest).put("account", account).put("state", state).put("id", id).put("owner", owner).put("record_key", key).toString()).commit())
  }

  // Looks the event up by its fixed id to learn whether an earlier create request went through.
  private fun reconcile(token: String, endpoint: String, id: String, scope: CoroutineScope, digest: String, key: String, account: String, owner: String): String = try {
    // Only a matching 200 writes state. Exceptions and unlisted codes yield an empty string, which
    // ifEmpty turns into the generic message.
    val (code, item) = getEvent(endpoint, id, token, scope)
    if (code == 200 && matchesEvent(id, digest, item)) {
      recordAttempt(key, digest, account, id, owner, if (cancelled) "created_after_cancel" else "created")
      if (cancelled) "취소 전에 일정이 등록됐습니다. 자동 삭제하지 않았습니다." else "기본 Google 캘린더에 일정이 등록됐습니다."
    } else if (code == 401) { clearToken(token); "캘린더 권한이 만료됐습니다. 다시 연결한 뒤 등록 여부를 확인해 주세요." }
    else if (code == 403) "Calendar API 또는 캘린더 권한을 사용할 수 없습니다. Google 연결 설정을 확인해 주세요."
    else if (code == 404) "해당 식별자로 등록된 일정을 찾지 못했습니다. 응답 지연 가능성이 있으므로 등록 여부를 다시 확인할 수 있습니다."
    else ""
  } catch (e: Exception) { "" }.ifEmpty { "일정 등록 여부를 확인할 수 없습니다. 같은 계정으로 등록 여부를 확인해 주세요." }

  companion object { const val SCOPE = "https://www.googleapis.com/auth/calendar.events.owned" }
}

/**
 * Returns SHA-256 over the string's UTF-8 bytes as lowercase hex, always 64 characters.
 */
fun commandDigest(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

fun calendarOwner(context: Context): String {
    // Uses the first, third and fourth identity components. A change in any of them hides earlier
    // attempts from pending and makes checkPending stop.
    val (deviceId, _, serverId, accessId) = CommandMemory.identity(context)
    return commandDigest(listOf(deviceId, serverId, accessId).joinToString("\u0000"))
}

/**
 * The prefix makes the event id differ from a plain commandDigest of the request id.
 */
fun calendarEventId(requestId: String): String =
    commandDigest("belvotro-calendar:$requestId")

fun calendarDates(start: String, end: String, zone: ZoneId): Pair<String, String> {
    // Calendar events must cite unambiguous local times instead of guessing a DST offset.
    fun parse(value: String): String {
        // Input must be an ISO local date-time with no offset or zone.
        val local = LocalDateTime.parse(value)
        val rules = zone.rules
        val offsets = rules.getValidOffsets(local)
        // A time inside a DST gap has zero valid offsets and one inside an overlap has two; both
        // are rejected.
        require(offsets.size == 1) { "ambiguous time" }
        // Produces an ISO offset time, e.g. local 09:00 in a +09:00 zone becomes "…T09:00+09:00".
        return local.atOffset(offsets.single()).toString()
    }
    val parsedStart = parse(start)
    val parsedEnd = parse(end)
    // The end must be strictly after the start, so equal times are rejected.
    require(OffsetDateTime.parse(parsedEnd).isAfter(OffsetDateTime.parse(parsedStart)))
    return parsedStart to parsedEnd
}
