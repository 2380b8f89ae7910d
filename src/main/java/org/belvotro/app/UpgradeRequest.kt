/*
 * Records interest in a product: it validates the id, posts it, refreshes the profile, then shows
 * a confirmation through the error field.
 */
package org.belvotro.app

import org.json.JSONObject

internal class UpgradeRequest(
  private val product: String,
  private val viewModel: AccountViewModel,
) {
  suspend fun run() {
    // Any other id throws IllegalArgumentException before any request.
    require(product in setOf("pro_monthly", "ultra_monthly", "ultra_annual"))
    viewModel.request(
      ApiClient(viewModel.settings),
      "/v1/account/plan-request",
      JSONObject().put("product", product),
    )
    viewModel.refreshProfile()
    viewModel.update {
      it.copy(
        error = appText(R.string.ui_pro_interest_saved_no_payment_or_plan_change_has_occ_ddc6),
      )
    }
  }
}
