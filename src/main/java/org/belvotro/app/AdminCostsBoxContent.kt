/*
 * Lays out the admin Insights box from one JSON object, choosing a two-column row or a single
 * column from the width the enclosing box allows. The false ranking is wired to choose with tab 1
 * and to drill by model, and the true ranking to tab 2 and drill by user. Each callback is
 * remembered against viewModel and state, so recomposition reuses it until either changes.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Content of the admin Insights box: providers, budget and the two rankings,
// laid out according to the available width.
@Composable
internal fun BoxWithConstraintsScope.AdminCostsBoxContent(
	data: JSONObject,
	enabled: Boolean,
	viewModel: AdminCostsViewModel,
	state: AdminCostsState,
	manageUser: (String) -> Unit,
	tab: MutableState<Int>,
) {
	// The tab index passed to choose is the only difference between the two choose helpers.
	fun rankingByModel() {
		choose(viewModel, state, tab, 1)
	}

	fun drillToModel(model: String) {
		drill(state, viewModel, tab, model)
	}

	fun rankingByUser() {
		choose(viewModel, state, tab, 2)
	}

	fun drillToUser(user: String) {
		// Named so the positional model argument is left out and only the user is passed.
		drill(state, viewModel, tab, user = user)
	}
	// The comparison is inclusive, so exactly 668dp gets the row, while 667dp falls back to the
	// column.
	if (maxWidth >= 668.dp) { // wide: providers and budget beside the two rankings
		Row(
			horizontalArrangement = Arrangement.spacedBy(16.dp),
			verticalAlignment = Alignment.Top,
		) {
			// Both columns take weight 1f, so each gets half of the width left after the 16dp gap.
			Column(
				Modifier.weight(1f),
				verticalArrangement = Arrangement.spacedBy(12.dp),
				horizontalAlignment = Alignment.Start,
			) {
				InsightsProviders(data)
				// optJSONObject yields null when "budget" is absent or not an object, so
				// InsightsBudget may receive null.
				InsightsBudget(data.optJSONObject("budget"))
			}
			Column(
				Modifier.weight(1f),
				verticalArrangement = Arrangement.spacedBy(12.dp),
				horizontalAlignment = Alignment.Start,
			) {
				InsightsRanking(
					data,
					false,
					canAdmin = true,
					enabled = enabled,
					onChoose = remember(viewModel, state) { { rankingByModel() } },
					onDrill = remember(state, viewModel) { { drillToModel(it) } },
					onManage = manageUser,
				)
				InsightsRanking(
					data,
					true,
					canAdmin = true,
					enabled = enabled,
					onChoose = remember(viewModel, state) { { rankingByUser() } },
					onDrill = remember(state, viewModel) { { drillToUser(it) } },
					onManage = manageUser,
				)
			}
		}
	} else { // narrow: one column
		// Stacks the same four children with the same callbacks as the wide branch, so wiring
		// changes must be made in both branches.
		Column(
			verticalArrangement = Arrangement.spacedBy(12.dp),
			horizontalAlignment = Alignment.Start,
		) {
			InsightsProviders(data)
			InsightsBudget(data.optJSONObject("budget"))
			InsightsRanking(
				data,
				false,
				canAdmin = true,
				enabled = enabled,
				onChoose = remember(viewModel, state) { { rankingByModel() } },
				onDrill = remember(state, viewModel) { { drillToModel(it) } },
				onManage = manageUser,
			)
			InsightsRanking(
				data,
				true,
				canAdmin = true,
				enabled = enabled,
				onChoose = remember(viewModel, state) { { rankingByUser() } },
				onDrill = remember(state, viewModel) { { drillToUser(it) } },
				onManage = manageUser,
			)
		}
	}
}
