/*
 * Holds the admin editor state for model policies of two audiences, loading them from the server
 * and saving edited groups back. audience, edit and resetDraft change only the local draft, while
 * load and save both go through request, which allows one network call at a time and publishes its
 * result through state. Each request records the generation and the connection settings, so a late
 * answer is dropped after a reset or a change of server or account. The preference listener is
 * registered in init and removed in onCleared.
 */
package org.belvotro.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class ModelPolicyViewModel(application: Application) :
    AndroidViewModel(application) {
    private val settings = AppSettings(application)
    private val mutable = MutableStateFlow(ModelPolicyState())
    val state: StateFlow<ModelPolicyState> = mutable.asStateFlow()
    /**
     * Raised by reset; each request keeps its value as a ticket to compare against later.
     */
    private var generation = 0
    private val prefs = application.getSharedPreferences("settings", Context.MODE_PRIVATE)
    // Any change to the connection or account invalidates the loaded policies.
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in setOf("server", "token_encrypted", "auth_mode", "account_id")) reset()
    }
    /**
     * When set and returning non-null, it replaces the ApiClient call; a null result falls back to
     * the client.
     */
    internal var requestOverride: (suspend (String, JSONObject?) -> JSONObject?)? = null

    init {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun reset() {
        generation += 1
        mutable.value = ModelPolicyState()
    }

    fun audience(value: String) {
        // Only these two audiences are accepted, and never while saving; the draft becomes that
        // audience's loaded policies, or empty before any load, and an error survives only if it
        // is a conflict.
        if (value in listOf("tester", "user") && !mutable.value.saving) {
            mutable.value = mutable.value.copy(
                audience = value, draft = mutable.value.snapshot?.policies?.get(value).orEmpty(),
                error = if (mutable.value.conflict) mutable.value.error else null, saved = false
            )
        }
    }

    fun edit(key: String, group: PolicyGroup) {
        if (!mutable.value.saving && key in policyGroups) {
            mutable.value = mutable.value.copy(draft = mutable.value.draft + (key to group), saved = false)
        }
    }

    /**
     * Discards unsaved edits by re-selecting the current audience.
     */
    fun resetDraft() = audience(mutable.value.audience)

    fun load() = request(false)

    fun save() {
        // After a 409, conflict stays true until a successful load clears it, so the user must
        // reload before saving again.
        if (mutable.value.snapshot != null && mutable.value.changed.isNotEmpty() && !mutable.value.conflict) request(true)
    }

    private fun request(save: Boolean) {
        if (mutable.value.loading || mutable.value.saving) return
        val current = mutable.value
        val ticket = generation
        val connection = modelConnection(settings)
        val client = ApiClient(settings)
        // current was taken before these flags were set and had loading and saving both false, so
        // copying it later also clears them.
        mutable.value = current.copy(loading = !save, saving = save, error = null, saved = false)
        viewModelScope.launch {
            try {
                // expected_revision lets the server reject a save made against an older snapshot.
                val body = if (save) JSONObject()
                    .put("expected_revision", current.snapshot!!.revision)
                    .put("audience", current.audience)
                    .put("groups", groupsJson(current.draft)) else null
                val json = requestOverride?.invoke("/v1/admin/model-policies", body)
                    ?: if (body == null) client.get("/v1/admin/model-policies")
                    else client.put("/v1/admin/model-policies", body)
                val snapshot = AdminModelPolicies.from(json)
                if (isCurrent(ticket, this@ModelPolicyViewModel, connection)) {
                    mutable.value = current.copy(
                        snapshot = snapshot, draft = snapshot.policies.getValue(current.audience),
                        loading = false, saving = false, error = null, conflict = false, saved = save
                    )
                }
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of reporting an error.
                throw failure
            } catch (failure: Exception) {
                if (isCurrent(ticket, this@ModelPolicyViewModel, connection)) {
                    val api = failure as? ApiFailure
                    // 401 or 403 replaces the whole state with a fresh one, dropping the snapshot
                    // and draft; 409 keeps the draft and sets conflict.
                    mutable.value = if (api?.httpStatus in listOf(401, 403)) ModelPolicyState(error = appText(R.string.policy_denied))
                    else current.copy(error = appText(if (api?.httpStatus == 409) R.string.policy_conflict else R.string.policy_error), conflict = api?.httpStatus == 409)
                }
            }
        }
    }

    // A result only applies if no reset or connection change happened since the request started.
    private fun isCurrent(
        ticket: Int,
        model: ModelPolicyViewModel,
        connection: List<String>
    ) = ticket == model.generation && connection == modelConnection(model.settings)

    override fun onCleared() {
        // Without this, the preferences would keep calling reset on a cleared view model.
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        super.onCleared()
    }
}
