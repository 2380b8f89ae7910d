/*
 * Forwards a string and a flag unchanged to ModelLabViewModel.refreshHistory.
 */
package org.belvotro.app

class RefreshHistoryAction(private val viewModel: ModelLabViewModel) : (String, Boolean) -> Unit {
    override fun invoke(p1: String, p2: Boolean) {
        viewModel.refreshHistory(p1, p2)
    }
}
