/*
 * Adapts ModelLabViewModel.cancelComparison into a plain no-argument function value.
 */
package org.belvotro.app

class CancelComparisonAction(private val viewModel: ModelLabViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelComparison()
    }
}
