/*
 * Backs an admin screen for provider costs: it loads a cost dashboard, paged usage lists with
 * per-request detail, and provider prices with model policies, and saves edited prices. Each
 * action reads the current AdminCostsState, returns early while loading or saving, publishes a
 * loading state, then runs its calls in viewModelScope. A result is written only if the action's
 * generation ticket and the connection identity are still current. A change to the server, token,
 * auth mode or account preference resets everything. Errors go through failure, which maps the
 * HTTP status to a message and a conflict flag that blocks saving until prices are reloaded.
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
import org.json.JSONException
import org.json.JSONObject

class AdminCostsViewModel(application: Application) : AndroidViewModel(application) {
	private val settings = AppSettings(application)
	private val mutable = MutableStateFlow(AdminCostsState())
	val state: StateFlow<AdminCostsState> = mutable.asStateFlow()
	/**
	 * Ticket counter for whole-screen requests: dashboard, loadPrices, usage and save each take
	 * ++generation, and a response whose ticket no longer matches is discarded.
	 */
	private var generation = 0
	/**
	 * Separate counter for the detail panel, so a newer detail click drops an older detail
	 * response. Every whole-screen request also bumps it, so a pending detail can never land on a
	 * new page.
	 */
	private var detailGeneration = 0
	private val prefs = application.getSharedPreferences("settings", Context.MODE_PRIVATE)
	// A change of server or account invalidates everything loaded so far.
	private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> if (key in setOf("server", "token_encrypted", "auth_mode", "account_id")) reset() }
	/**
	 * Paired with the unregister in onCleared.
	 */
	init { prefs.registerOnSharedPreferenceChangeListener(listener) }
	/**
	 * Bumping both counters makes every in-flight response fail its ticket check, so nothing
	 * loaded for the old connection can reappear.
	 */
	fun reset() { generation++; detailGeneration++; mutable.value = AdminCostsState() }
	internal var requestOverride: (suspend (String, JSONObject?) -> JSONObject)? = null
	/**
	 * When requestOverride is set, every call goes through it instead of ApiClient. Otherwise a
	 * null body means GET and a body means PUT.
	 */
	private suspend fun request(path: String, body: JSONObject? = null): JSONObject = requestOverride?.invoke(path, body) ?: when (body) { null -> ApiClient(settings).get(path); else -> ApiClient(settings).put(path, body) }
	/**
	 * A response without a channel field passes. Any value other than "stable" throws, and failure
	 * turns that into the channel error.
	 */
	private fun channel(value: JSONObject) { if (value.has("channel") && value.getString("channel") != "stable") throw AdminCostChannelMismatch() }
	/**
	 * Channel and 401/403 errors replace the whole state with a fresh one. Any other error keeps
	 * the previous state but clears the detail and busy flags. A 409 also sets conflict, which
	 * makes save return early.
	 */
	private fun failure(previous: AdminCostsState, error: Exception) {
		val status = (error as? ApiFailure)?.httpStatus
		mutable.value = when {
			error is AdminCostChannelMismatch -> AdminCostsState(error = getApplication<Application>().getString(R.string.insights_channel_error))
			status == 401 || status == 403 -> AdminCostsState(error = getApplication<Application>().getString(R.string.insights_auth_error))
			else -> previous.copy(detail = null, selectedId = null, loading = false, saving = false, detailLoading = false, error = getApplication<Application>().getString(if (status == 409) R.string.insights_conflict_error else R.string.insights_load_error), conflict = status == 409)
		}
	}
	/** Opening the page again reloads the dashboard and drops the usage list of an earlier visit, so the request tab loads the current one. */
	fun load() { mutable.update { it.copy(aggregate = null, requests = null) }; dashboard() }
	/**
	 * Only stores the text, capped at 320 characters; the next dashboard call sends it trimmed.
	 */
	fun userSearch(value: String) { if (!mutable.value.loading && !mutable.value.saving) mutable.value = mutable.value.copy(usersQuery = value.take(320)) }

	/**
	 * Pages of 20 users; a negative offset is treated as 0.
	 */
	fun dashboard(offset: Int = 0) {
		val current = mutable.value
		if (current.loading || current.saving) return
		// costQuery throwing, such as on bad dates, shows the date error and sends nothing;
		// loading is left unchanged.
		val query = runCatching { costQuery(current.filters) }.getOrNull() ?: return mutable.replace { it.copy(error = getApplication<Application>().getString(R.string.insights_date_error)) }
		val ticket = ++generation; val identity = modelConnection(settings); detailGeneration++; mutable.value = current.copy(detail = null, selectedId = null, loading = true, detailLoading = false, error = null, dashboard = null)
		// Past the last page, the call reloads the last full page. For example, with users_total
		// 45 and offset 60, it reloads at ((45 - 1) / 20) * 20 = 40. Loading is cleared first so
		// the recursive call passes its own guard. A total of 0 never redirects.
		viewModelScope.launch {
			// Responses are dropped when a newer request started or the account changed meanwhile.
			try { val response = request("/v1/admin/credits/costs/dashboard?$query&timezone=Asia%2FSeoul&q=${costEncode(current.usersQuery.trim())}&limit=20&offset=${offset.coerceAtLeast(0)}"); channel(response); if (ticket == generation && identity == modelConnection(settings)) { val total = response.optInt("users_total", 0); if (total > 0 && offset.coerceAtLeast(0) >= total) { mutable.update { it.copy(loading = false) }; dashboard(((total - 1) / 20) * 20); return@launch }; mutable.replace { it.copy(loading = false, dashboard = response, usersOffset = offset.coerceAtLeast(0)) } } }
			catch (e: CancellationException) { throw e }
			catch (e: Exception) { if (ticket == generation && identity == modelConnection(settings)) failure(current.copy(dashboard = null), e) }
		}
	}
	/**
	 * Fetches prices, then policy, then model policies, one after another, and checks the ticket
	 * after each so a stale run stops early.
	 */
	fun loadPrices() {
		val current = mutable.value
		if (current.loading || current.saving) return
		val ticket = ++generation; val identity = modelConnection(settings); detailGeneration++; mutable.value = current.copy(detail = null, selectedId = null, loading = true, detailLoading = false, error = null, saved = false)
		viewModelScope.launch {
			try {
				val response = request("/v1/admin/credits/provider-prices"); channel(response); if (ticket != generation || identity != modelConnection(settings)) return@launch
				val policy = request("/v1/admin/credits/policy"); channel(policy); if (ticket != generation || identity != modelConnection(settings)) return@launch
				val modelPolicies = request("/v1/admin/model-policies"); channel(modelPolicies)
				// The final state is built from the state captured at the start. draftPrices is a
				// separate copy made by a toString round trip, so edits never touch prices.
				// Exchange becomes the usd_krw value as text, or empty if absent.
				if (ticket == generation && identity == modelConnection(settings)) mutable.value = current.copy(prices = response, draftPrices = JSONObject(response.optJSONObject("prices")?.toString() ?: "{}"), exchange = response.opt("usd_krw")?.toString().orEmpty(), policy = policy, models = AdminModelPolicies.from(modelPolicies), detail = null, selectedId = null, loading = false, detailLoading = false, conflict = false, error = null, saved = false)
			} catch (e: CancellationException) { throw e } catch (e: Exception) { if (ticket == generation && identity == modelConnection(settings)) failure(current, e) }
		}
	}
	/**
	 * Clears all loaded results but fetches nothing; dashboard or usage must be called afterwards.
	 */
	fun filter(value: CostFilters) { val current = mutable.value; if (current.loading || current.saving || value == current.filters) return; detailGeneration++; mutable.value = current.copy(filters = value, aggregate = null, requests = null, detail = null, selectedId = null, detailLoading = false, error = null, dashboard = null) }
	/**
	 * Loads the summary, then a page of 50 requests. The list is fetched only if the summary is
	 * still current.
	 */
	fun usage(offset: Int = 0) {
		val current = mutable.value
		if (current.loading || current.saving) return
		val query = runCatching { costQuery(current.filters) }.getOrNull() ?: return mutable.replace { it.copy(error = getApplication<Application>().getString(R.string.insights_date_error)) }
		val ticket = ++generation; val identity = modelConnection(settings); detailGeneration++; mutable.value = current.copy(detail = null, selectedId = null, loading = true, detailLoading = false, error = null)
		viewModelScope.launch { try { val summary = request("/v1/admin/credits/costs?$query"); channel(summary); if (ticket == generation && identity == modelConnection(settings)) { val list = request("/v1/admin/credits/costs/requests?$query&limit=50&offset=${offset.coerceAtLeast(0)}"); channel(list); if (ticket == generation && identity == modelConnection(settings)) mutable.update { it.copy(loading = false, aggregate = summary, requests = list, offset = offset.coerceAtLeast(0)) } } } catch (e: CancellationException) { throw e } catch (e: Exception) { if (ticket == generation && identity == modelConnection(settings)) failure(current.copy(aggregate = null, requests = null, detail = null, selectedId = null), e) } }
	}
	/**
	 * Clicking the selected id again closes the panel and invalidates any pending detail load.
	 */
	fun detail(id: String) {
		val current = mutable.value
		if (current.loading || current.saving) return
		if (current.selectedId == id) { detailGeneration++; mutable.value = current.copy(selectedId = null, detail = null, detailLoading = false); return }
		// generation is read, not incremented, so a later whole-screen request still invalidates
		// this detail load.
		val ticket = generation; val detailTicket = ++detailGeneration; val identity = modelConnection(settings); mutable.value = current.copy(selectedId = id, detail = null, detailLoading = true, error = null)
		viewModelScope.launch { try { val response = request("/v1/admin/credits/costs/requests/${costEncode(id)}"); channel(response); if (ticket == generation && detailTicket == detailGeneration && identity == modelConnection(settings)) mutable.update { it.copy(detailLoading = false, detail = response.optJSONObject("request")) } } catch (e: CancellationException) { throw e } catch (e: Exception) { if (ticket == generation && detailTicket == detailGeneration && identity == modelConnection(settings)) failure(mutable.value, e) } }
	}
	/**
	 * Raw text; it is only validated in save.
	 */
	fun exchange(value: String) { if (!mutable.value.saving) mutable.update { it.copy(exchange = value, saved = false) } }
	@Throws(JSONException::class)
	fun price(model: String, value: JSONObject) { if (!mutable.value.saving) mutable.update { it.copy(draftPrices = JSONObject(it.draftPrices.toString()).put(model, value), saved = false) } }
	/**
	 * No-op until prices have been loaded. It restores drafts and exchange from the last server
	 * copy.
	 */
	fun resetPrices() { val original = mutable.value.prices ?: return; mutable.update { it.copy(draftPrices = JSONObject(original.optJSONObject("prices")?.toString() ?: "{}"), exchange = original.opt("usd_krw")?.toString().orEmpty(), saved = false) } }
	fun save() {
		val current = mutable.value
		// Returns early when nothing has changed or after a 409 conflict, until loadPrices clears
		// conflict.
		if (!current.changed || current.loading || current.saving || current.conflict) return
		// The exchange must parse as a finite number above 0 and at most 1,000,000. "1350.5"
		// passes; "0", "NaN" or "abc" sets a fixed error message and sends nothing.
		val exchange = current.exchange.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 && it <= 1_000_000.0 } ?: return mutable.update { it.copy(error = "유효한 원/달러 환율을 입력해 주세요.") }
		val ticket = ++generation; val identity = modelConnection(settings); detailGeneration++; mutable.value = current.copy(detail = null, selectedId = null, saving = true, detailLoading = false, error = null, saved = false)
		// expected_revision comes from the loaded prices, so a stale revision can return 409. If
		// the response omits catalog or billing_policy, the previous values are carried over into
		// the stored prices.
		viewModelScope.launch { try { val body = JSONObject().put("expected_revision", current.prices!!.getInt("revision")).put("usd_krw", exchange).put("prices", current.draftPrices); val response = request("/v1/admin/credits/provider-prices", body); channel(response); val next = JSONObject(response.toString()); if (!next.has("catalog")) next.put("catalog", current.prices!!.opt("catalog")); if (!next.has("billing_policy")) next.put("billing_policy", current.prices!!.opt("billing_policy")); if (ticket == generation && identity == modelConnection(settings)) mutable.value = current.copy(prices = next, draftPrices = JSONObject(response.getJSONObject("prices").toString()), exchange = response.opt("usd_krw")?.toString().orEmpty(), detail = null, selectedId = null, saving = false, detailLoading = false, error = null, saved = true) } catch (e: CancellationException) { throw e } catch (e: Exception) { if (ticket == generation && identity == modelConnection(settings)) failure(current, e) } }
	}
	override fun onCleared() { prefs.unregisterOnSharedPreferenceChangeListener(listener); super.onCleared() }
	/**
	 * Applies block to the current value and assigns the result. Nothing retries if the value
	 * changes in between.
	 */
	private fun MutableStateFlow<AdminCostsState>.update(block: (AdminCostsState) -> AdminCostsState) { value = block(value) }
	private fun MutableStateFlow<AdminCostsState>.replace(block: (AdminCostsState) -> AdminCostsState) { value = block(value) }
}
