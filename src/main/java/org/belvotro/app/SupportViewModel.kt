/*
 * Runs the support screen: a message form that is sent to the server, plus a paged, filterable
 * list of past requests, with an admin inbox variant. All UI data lives in one SupportState flow
 * that every step replaces with a copy. submit, load and reviewed all go through run, which allows
 * one operation at a time, marks the state busy and launches a coroutine that calls request. A
 * preference listener calls reset whenever the server, token, auth mode or account changes. reset
 * bumps generation, and any operation started before that bump may no longer write to the state.
 */
package org.belvotro.app

import android.app.Application
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/** True only if the profile's is_admin flag is set; a null profile or absent flag means not admin. */
fun canViewSupportInbox(profile: JSONObject?): Boolean = profile?.optBoolean("is_admin") == true

/** ViewModel de soporte: estado de UI, envío del mensaje y bandeja interna. */
class SupportViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Endpoint inyectable para pruebas. Un `null` conserva el transporte real.
     */
    internal var requestOverride: (suspend (String, JSONObject?) -> JSONObject?)? = null

    private val settings = AppSettings(application)
    /**
     * This is the same "settings" preferences file the listener watches for connection changes.
     */
    private val prefs = application.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE)

    internal val mutable = MutableStateFlow(SupportState())

    val state: StateFlow<SupportState> = mutable.asStateFlow()

    /**
     * Holds the ApiClient of the operation in flight, so reset can cancel it.
     */
    internal var client: ApiClient? = null

    private var job: Job? = null

    /**
     * Caches the body of the last submit. A retry after a failure resends the same request_id, and
     * edit or reset clears the cache so changed text gets a new id.
     */
    private var submission: JSONObject? = null

    /**
     * run and request capture this value and compare it later, so results from before a reset are
     * dropped.
     */
    internal var generation = 0

    val deviceInfo = "Android ${Build.VERSION.RELEASE} · ${Build.MANUFACTURER} ${Build.MODEL}".take(100)

    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in setOf("server", "token_encrypted", "auth_mode", "account_id")) reset()
    }

    init { prefs.registerOnSharedPreferenceChangeListener(listener) }

    /**
     * Compared by list equality, so a change to any one of the four values counts as a different
     * connection.
     */
    private fun connection() = listOf(settings.server, settings.token, settings.authMode, settings.accountId)

    fun reset() {
        // The bump comes before the cancel, so the cancelled job's finally block sees a stale
        // ticket and leaves the new state untouched.
        generation++
        client?.cancel()
        client = null
        job?.cancel()
        job = null
        submission = null
        mutable.value = SupportState()
    }

    fun edit(category: String = state.value.category, message: String = state.value.message) {
        // While busy, submit may still be reading category and message from the state, so edits
        // are ignored.
        if (state.value.busy) return
        submission = null
        // Clearing sentId lets submit work again after a success, because submit returns early
        // while sentId is set.
        mutable.value = state.value.copy(
            category = category,
            message = message.take(2000),
            notice = null,
            sentId = null,
        )
    }

    private fun run(failureMessage: String = appText(R.string.ui_could_not_confirm_receipt_sending_again_checks_the_s_e471), action: suspend (ApiClient) -> Unit) {
        // Only one operation at a time; later calls during busy are dropped, not queued.
        if (state.value.busy || !AppEntry.allowed(settings)) return
        val ticket = generation
        val origin = connection()
        val api = ApiClient(settings)
        client = api
        mutable.value = state.value.copy(busy = true, notice = null)
        job = viewModelScope.launch {
            // This catches coroutine cancellation and the "Account changed" thrown by request, and
            // rethrows it so no notice appears.
            try { action(api) } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // For example, an ApiFailure with code "support_rate_limited" shows the rate-limit
                // text, while any other exception or code shows failureMessage.
                val message = when (((exception as? ApiFailure)?.code)) {
                    "forbidden" -> appText(R.string.ui_only_operator_accounts_can_view_the_inbox_eef1)
                    "support_request_changed" -> appText(R.string.ui_the_message_changed_edit_it_and_try_again_b2d2)
                    "support_rate_limited" -> appText(R.string.ui_you_can_send_up_to_5_submissions_per_24_hours_please_5fa7)
                    else -> failureMessage
                }
                if (ticket == generation && origin == connection()) mutable.value = state.value.copy(notice = message)
            } finally {
                // Solo la operación vigente puede limpiar el cliente y el progreso.
                if (ticket == generation && origin == connection()) {
                    client = null
                    mutable.value = state.value.copy(busy = false)
                }
            }
        }
    }

    private suspend fun request(api: ApiClient, path: String, body: JSONObject? = null): JSONObject {
        val started = generation
        val origin = connection()
        // If the override returns null, the real transport is used: a GET when there is no body,
        // otherwise a POST.
        val response = requestOverride?.invoke(path, body) ?: if (body == null) api.get(path) else api.post(path, body)
        // The check runs after the response arrives, so a reply for an old account or server is
        // thrown away.
        if (started != generation || origin != connection() || !AppEntry.allowed(settings)) {
            throw CancellationException("Account changed")
        }
        return response
    }

    fun submit() {
        if (state.value.message.isBlank() || state.value.sentId != null) return
        run { client ->
            val body = submission ?: JSONObject()
                .put("request_id", UUID.randomUUID().toString().replace("-", ""))
                .put("category", state.value.category)
                .put("message", state.value.message.trim())
                .put("app_version", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                .put("device", deviceInfo).also { submission = it }
            val response = request(client, "/v1/support/requests", body)
            // If the response has no "id", getString throws and the failure notice is shown
            // instead.
            mutable.value = state.value.copy(sentId = response.getString("id"), notice = appText(R.string.ui_feedback_received_we_will_review_your_message_edce))
        }
    }

    fun filter(category: String, status: String, query: String) {
        // Unknown filter values are rejected outright rather than sent to the server.
        if (state.value.busy || category !in setOf("","bug","idea","other") || status !in setOf("","new","reviewed")) return
        mutable.value = state.value.copy(categoryFilter = category, statusFilter = status, query = query.take(100).trim())
        // A filter change always reloads the admin list from the first page.
        load(admin = true, offset = 0)
    }

    fun load(admin: Boolean = false, offset: Int = 0) {
        // Only admin loads add filters; blank ones are skipped. For example, category "bug" with q
        // "a b" gives "&category=bug&q=a%20b".
        run(failureMessage = appText(R.string.ui_could_not_load_the_list_tap_refresh_list_to_retry_3851)) { client ->
            val filters = if (admin) listOf(
                "category" to state.value.categoryFilter,
                "status" to state.value.statusFilter,
                "q" to state.value.query,
            ).filter { it.second.isNotBlank() }.joinToString("") {
                "&${it.first}=${Uri.encode(it.second)}"
            } else ""
            // The list is cleared before the call, so the previous page is not shown while
            // loading.
            mutable.value = state.value.copy(requests = emptyList(), admin = admin, offset = offset, more = false)
            // With page size 50 and offset 100, the request is limit=50&offset=100. more is
            // true only when exactly 50 rows return, so a final full page still shows one more,
            // empty, page.
            val path = if (admin) "/v1/admin/support/requests?limit=50&offset=$offset$filters" else "/v1/support/requests?limit=50&offset=$offset$filters"
            val payload = request(client, path)
            val array = payload.getJSONArray("requests")
            val values = (0 until array.length()).map(array::getJSONObject)
            mutable.value = state.value.copy(
                requests = values, admin = admin, offset = offset, more = array.length() == 50,
            )
        }
    }

    fun reviewed(id: String) {
        run(failureMessage = appText(R.string.ui_could_not_save_the_review_status_please_retry_9b5f)) { client ->
            request(client, "/v1/admin/support/requests/$id/status", JSONObject().put("status", "reviewed"))
            val updated = state.value.requests.map {
                // The change is made on a copy parsed from the object's text, so the JSONObject
                // held by the earlier state is not mutated.
                if (it.getString("id") == id) JSONObject(it.toString()).put("status", "reviewed") else it
            }
            // With the "new" filter active, a newly reviewed request leaves the list; under any
            // other filter it stays with its status updated.
            mutable.value = state.value.copy(requests = updated.filter {
                state.value.statusFilter != "new" || it.getString("status") != "reviewed"
            })
        }
    }

    /**
     * The listener is unregistered before reset, which also cancels any job still running.
     */
    override fun onCleared() { prefs.unregisterOnSharedPreferenceChangeListener(listener); reset() }
}
