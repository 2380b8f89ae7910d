/*
 * Shows per-provider usage from the dashboard's "providers" array inside one card. A missing or
 * empty array gives a muted empty message. Otherwise each entry gets a name line and a muted line
 * with calls, known cost and unknown-call count.
 */
package org.belvotro.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

/** The providers card of the cost dashboard: cost and calls per provider for the period. */
@Composable
internal fun InsightsProviders(data: JSONObject) {
    CostCard {
        Text(appText(R.string.insights_providers), fontWeight = FontWeight.SemiBold)
        val providers = data.optJSONArray("providers")
        if (providers == null || providers.length() == 0) Text(appText(R.string.insights_empty), color = QuietColors.muted, style = MaterialTheme.typography.bodySmall)
        else for (index in 0 until providers.length()) {
            // Entries that are not JSON objects are skipped, and the rest still render. If every
            // entry is skipped, the card shows only its title.
            val provider = providers.optJSONObject(index) ?: continue
            // When nullableString yields null, the unknown-value label stands in for the provider
            // name.
            Text(provider.nullableString("provider") ?: appText(R.string.insights_unknown_value))
            Text(
                "${appText(R.string.insights_requests)} ${costValue(provider, "calls")} · ${appText(R.string.insights_cost)} ${costNumber(provider, "known_cost_krw")}원 · ${appText(R.string.insights_unknown_count)} ${costValue(provider, "unknown_calls")}",
                color = QuietColors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
