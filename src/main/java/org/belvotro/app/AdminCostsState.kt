/*
 * Holds immutable state for the admin cost screens: loaded prices with an editable draft and
 * exchange rate, policy and model data, filters with aggregate, request and detail results, paging
 * offsets, and flags for loading, saving, errors and conflicts. Changes are made by copying it.
 */
package org.belvotro.app

import org.json.JSONObject

data class AdminCostsState(
    val prices: JSONObject? = null,
    val draftPrices: JSONObject = JSONObject(),
    val exchange: String = "",
    val policy: JSONObject? = null,
    val models: AdminModelPolicies? = null,
    val filters: CostFilters = CostFilters(),
    val aggregate: JSONObject? = null,
    val requests: JSONObject? = null,
    val detail: JSONObject? = null,
    val selectedId: String? = null,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val detailLoading: Boolean = false,
    val error: String? = null,
    val conflict: Boolean = false,
    val saved: Boolean = false,
    val offset: Int = 0,
    val dashboard: JSONObject? = null,
    val usersQuery: String = "",
    val usersOffset: Int = 0
) {
    // True when the edited prices or exchange rate differ from the loaded ones.
    val changed: Boolean
        get() = prices != null &&
            (draftPrices.toString() != prices.optJSONObject("prices")?.toString() || exchange != prices.opt("usd_krw")?.toString().orEmpty())
}
