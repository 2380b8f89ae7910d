package org.belvotro.app

import androidx.compose.runtime.MutableState

/**
 * Opens one of the cost screen's tabs (0 overview, 1 models, 2 users, 3 requests). The overview,
 * model and user tabs read the dashboard, the request tab reads the usage list, so what the tab
 * needs is loaded when it is missing.
 */
internal fun choose(viewModel: AdminCostsViewModel, state: AdminCostsState, tab: MutableState<Int>, index: Int) {
    tab.value = index
    if (index == 3) { if (state.requests == null) viewModel.usage() } else if (state.dashboard == null) viewModel.dashboard()
}

/**
 * Narrows the filters to one model or one user, keeping the other filters, and opens the request
 * tab with the matching requests.
 */
internal fun drill(
    state: AdminCostsState,
    viewModel: AdminCostsViewModel,
    tab: MutableState<Int>,
    model: String? = null,
    user: String? = null,
) {
    viewModel.filter(state.filters.copy(model = model ?: state.filters.model, user = user ?: state.filters.user))
    tab.value = 3
    viewModel.usage()
}
