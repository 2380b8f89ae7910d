/*
 * Renders the budget card from the dashboard's budget object, which can be in one of three states.
 * No object shows the unknown message. An object whose "enabled" is explicitly false shows the
 * no-budget message. Anything else shows four lines: scope, limit with extra, remaining, and
 * actual balance.
 */
package org.belvotro.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

/**
 * The budget card of the cost dashboard. A missing budget object reads as unknown, a budget that
 * is not enabled as no budget.
 */
@Composable
internal fun InsightsBudget(budget: JSONObject?) {
    CostCard {
        Text(appText(R.string.insights_budget), fontWeight = FontWeight.SemiBold)
        when {
            budget == null -> Text(appText(R.string.insights_budget_unknown), color = QuietColors.muted)
            // Only an explicit false hides the figures, because an object without an "enabled" key
            // falls through to the detail lines. For example, {"scope":"team"} shows the four
            // lines.
            budget.has("enabled") && !budget.optBoolean("enabled") -> Text(appText(R.string.insights_budget_none), color = QuietColors.muted)
            else -> {
                Text("${appText(R.string.insights_budget_scope)}: ${costValue(budget, "scope")}", style = MaterialTheme.typography.bodySmall)
                Text("${appText(R.string.insights_budget_amounts)}: ${costNumber(budget, "limit_krw")}원 · ${appText(R.string.insights_budget_extra)} ${costNumber(budget, "extra_krw")}원", style = MaterialTheme.typography.bodySmall)
                Text("${appText(R.string.insights_budget_remaining)}: ${costNumber(budget, "remaining_krw")}원", style = MaterialTheme.typography.bodySmall)
                // The actual balance is drawn muted, unlike the three lines above it.
                Text("${appText(R.string.insights_actual_balance)}: ${costNumber(budget, "actual_balance_krw")}원", color = QuietColors.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
