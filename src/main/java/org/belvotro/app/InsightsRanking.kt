package org.belvotro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** The rows of the dashboard's model ranking, or of its user ranking when [byUser] is true. */
internal fun rankingRows(data: JSONObject, byUser: Boolean): List<JSONObject> {
    val array = data.optJSONArray(if (byUser) "users" else "models") ?: return emptyList()
    return (0 until array.length()).mapNotNull(array::optJSONObject)
}

/** The id a ranking row drills into: the user id for users, the model id for models. */
internal fun rankingId(row: JSONObject, byUser: Boolean): String =
    if (byUser) row.optString("user_id") else row.optString("model")

/**
 * One ranking card: the first five rows of the model or user ranking. [onChoose] opens the full
 * list, [onDrill] the requests of one row, and [onManage] the balance of one user, offered only
 * when [canAdmin] is set.
 */
@Composable
internal fun InsightsRanking(
    data: JSONObject,
    byUser: Boolean,
    canAdmin: Boolean,
    enabled: Boolean,
    onChoose: () -> Unit,
    onDrill: (String) -> Unit,
    onManage: (String) -> Unit,
    limit: Int = 5,
) {
    CostCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(appText(if (byUser) R.string.insights_user_ranking else R.string.insights_model_ranking), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            TextButton(onChoose, enabled = enabled) { Text(appText(R.string.insights_view_all)) }
        }
        val rows = rankingRows(data, byUser)
        if (rows.isEmpty()) Text(appText(R.string.insights_empty), color = QuietColors.muted, style = MaterialTheme.typography.bodySmall)
        rows.take(limit).forEach { row -> RankingRow(row, byUser, canAdmin, enabled, onDrill, onManage) }
    }
}

@Composable
internal fun RankingRow(
    row: JSONObject,
    byUser: Boolean,
    canAdmin: Boolean,
    enabled: Boolean,
    onDrill: (String) -> Unit,
    onManage: (String) -> Unit,
) {
    val id = rankingId(row, byUser)
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(if (byUser) row.optString("email").ifBlank { id } else row.nullableString("name") ?: id)
        Text(
            "${appText(R.string.insights_requests)} ${costValue(row, "requests")} · ${appText(R.string.insights_cost)} ${costNumber(row, "known_cost_krw")}원",
            color = QuietColors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Row {
            TextButton({ onDrill(id) }, enabled = enabled && id.isNotBlank()) { Text(appText(R.string.insights_see_requests)) }
            if (byUser && canAdmin) TextButton({ onManage(id) }, enabled = enabled && id.isNotBlank()) { Text(appText(R.string.insights_manage_balance)) }
        }
    }
}
