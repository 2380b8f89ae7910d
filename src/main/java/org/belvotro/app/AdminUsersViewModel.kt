/*
 * Drives an admin screen that lists credit accounts a page at a time and grants microcredits to
 * one selected account, publishing all of it through a single state flow. Each request captures a
 * generation number and the current connection identity, and its result is applied only if neither
 * has changed, so reset, filter or a connection-settings change quietly discards late responses.
 * Grants are kept retry-safe by storing an idempotency key in separate preferences under a
 * fingerprint of connection, user, amount and reason. While a grant is pending, the key is reused
 * and load is refused.
 */
package org.belvotro.app

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class AdminUsersViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = AppSettings(application)
    private val mutable = MutableStateFlow(AdminUsersState())
    private val prefs = application.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE)
    private val grantKeys = application.getSharedPreferences("admin_credit_grant_keys", android.content.Context.MODE_PRIVATE)
    val state: StateFlow<AdminUsersState> = mutable.asStateFlow()
    private var generation = 0
    /**
     * A change to any of these four connection keys wipes the state and bumps the generation. The
     * listener is held in a field so the same instance can be unregistered in onCleared.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in setOf("server", "token_encrypted", "auth_mode", "account_id")) reset()
    }

    init { prefs.registerOnSharedPreferenceChangeListener(listener) }

    /**
     * The same connection, user, amount and reason always give the same 64-character hex digest
     * (32 bytes at two hex digits each). This lets a repeated grant find its stored key, even
     * across process restarts.
     */
    private fun fingerprint(user: AdminUser, amount: Long, reason: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(JSONObject()
                .put("identity", JSONArray(modelConnection(settings)))
                .put("channel", "stable").put("user", user.id)
                .put("amount", amount).put("reason", reason).toString()
                .toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Bumping the generation makes every coroutine already launched fail its version check and
     * drop its result.
     */
    fun reset() { generation += 1; mutable.value = AdminUsersState() }

    /**
     * Replaces the network request when set; a null result falls back to
     * the ApiClient path.
     */
    internal var requestOverride: (suspend (String, JSONObject?) -> JSONObject?)? = null

    private suspend fun request(path: String, body: JSONObject? = null): JSONObject =
        requestOverride?.invoke(path, body) ?: ApiClient(settings).run {
            // Load sends a GET, because it passes no body. Grant sends a POST.
            if (body == null) get(path) else post(path, body)
        }

    private fun fail(previous: AdminUsersState, error: Exception, granting: Boolean) {
        val status = (error as? ApiFailure)?.httpStatus
        val mismatch = error is AdminUsersChannelMismatch
        // An auth failure or a channel mismatch discards everything, including any pending grant.
        // The user is left with only the error message.
        if (mismatch || status in setOf(401, 403)) {
            reset()
            mutable.value = AdminUsersState(
                error = if (mismatch) R.string.admin_users_channel_error else R.string.admin_users_access_error)
            return
        }
        // Only these statuses on a grant count as a definite refusal. Then the stored key is
        // dropped and the pending grant cleared, so the next attempt gets a fresh key. Network or
        // 5xx failures keep both, so a retry resends the same idempotency key.
        val rejected = granting && status in setOf(400, 404, 422)
        if (rejected) previous.pending?.let {
            grantKeys.edit().remove(fingerprint(it.user, it.amount, it.reason)).commit()
        }
        mutable.value = previous.copy(
            pending = if (rejected) null else previous.pending,
            loading = false, saving = false,
            error = when {
                rejected -> R.string.admin_users_grant_rejected
                granting -> R.string.admin_users_grant_error
                else -> R.string.admin_users_load_error
            })
    }

    fun filter(query: String = state.value.query, role: String = state.value.role) {
        // Filter does not fetch; load must be called afterwards. An unknown role is ignored, and
        // the query is cut to 320 characters.
        if (!state.value.canEdit || role !in setOf("all", "admin", "tester", "user")) return
        generation += 1
        mutable.value = AdminUsersState(query = query.take(320), role = role)
    }

    fun load(offset: Int = 0) {
        val current = state.value
        if (current.busy || current.pending != null) return
        val version = ++generation
        val identity = modelConnection(settings)
        // Selection and form inputs are cleared before fetching, because the list they refer to is
        // about to be replaced.
        mutable.value = current.copy(loading = true, error = null, selected = null, amount = "", reason = "", saved = false)
        viewModelScope.launch {
            try {
                // This is checked again inside the coroutine, because a reset may run between
                // launch and execution.
                if (version != generation || identity != modelConnection(settings)) return@launch
                val query = current.query.trim()
                // A negative offset is clamped, so -5 becomes 0. Role is inserted unencoded, which
                // relies on filter allowing only the four fixed values.
                val path = "/v1/admin/credits/accounts?q=${costEncode(query)}&role=${current.role}&limit=20&offset=${offset.coerceAtLeast(0)}"
                val response = request(path)
                if (version != generation || identity != modelConnection(settings)) return@launch
                // optString returns an empty string when channel is missing, so a missing channel
                // also counts as a mismatch here.
                if (response.optString("channel") != "stable")
                    throw AdminUsersChannelMismatch()
                val array = response.getJSONArray("accounts")
                val accounts = (0 until array.length()).map {
                    array.getJSONObject(it).run {
                        AdminUser(getString("user_id"), getString("email"), getString("role"),
                            getLong("available_microcredits"), getLong("reserved_microcredits"))
                    }
                }
                mutable.value = mutable.value.copy(users = accounts, total = response.getInt("total"),
                    offset = offset.coerceAtLeast(0), loaded = true, loading = false)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (version == generation && identity == modelConnection(settings)) fail(current, error, false)
            }
        }
    }

    fun select(user: AdminUser?) {
        if (!state.value.canEdit) return
        mutable.value = state.value.copy(selected = user, amount = "", reason = "", error = null, saved = false)
    }

    fun edit(amount: String = state.value.amount, reason: String = state.value.reason) {
        if (!state.value.canEdit) return
        mutable.value = state.value.copy(amount = amount.take(40), reason = reason.take(1_000), error = null, saved = false)
    }

    fun grant() {
        val current = state.value
        // If a grant is pending, it is resent as it was, and any edited amount or reason is
        // ignored. Otherwise the inputs must be valid.
        if (current.busy || !current.valid && current.pending == null) return
        val pending = current.pending ?: PendingCreditGrant(checkNotNull(current.selected),
            checkNotNull(grantMicrocredits(current.amount)), current.reason.trim())
        val hash = fingerprint(pending.user, pending.amount, pending.reason)
        // A key already stored for this fingerprint beats the new one, so the server can recognise
        // a duplicate.
        val durable = pending.copy(key = grantKeys.getString(hash, null) ?: pending.key)
        // The key is written synchronously before sending. If it cannot be saved, nothing is sent,
        // since a retry would then carry a different key.
        if (!grantKeys.edit().putString(hash, durable.key).commit()) {
            mutable.value = current.copy(error = R.string.admin_users_storage_error); return
        }
        val sending = current.copy(pending = durable, saving = true, error = null, saved = false)
        mutable.value = sending
        val version = ++generation
        val identity = modelConnection(settings)
        viewModelScope.launch {
            try {
                if (version != generation || identity != modelConnection(settings)) return@launch
                val response = request("/v1/admin/credits/grants",
                    JSONObject().put("user_id", pending.user.id)
                        .put("amount_microcredits", pending.amount)
                        .put("reason", pending.reason)
                        .put("idempotency_key", durable.key))
                if (version != generation || identity != modelConnection(settings)) return@launch
                // Unlike load, a grant response may omit channel.
                if (response.has("channel") && response.getString("channel") != "stable")
                    throw AdminUsersChannelMismatch()
                val user = pending.user.copy(
                    available = response.getLong("available_microcredits"),
                    reserved = response.getLong("reserved_microcredits"))
                // The key is removed only after the server has returned balances.
                grantKeys.edit().remove(hash).commit()
                val latest = state.value
                // The result is merged into the latest state, replacing the granted account's
                // balances in the list and in the selection.
                mutable.value = latest.copy(
                    users = latest.users.map { if (it.id == user.id) user else it },
                    selected = user, amount = "", reason = "", pending = null, saving = false, saved = true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Passing the sending state keeps the pending grant, so a retry reuses it.
                if (version == generation && identity == modelConnection(settings)) fail(sending, error, true)
            }
        }
    }

    override fun onCleared() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        super.onCleared()
    }
}
