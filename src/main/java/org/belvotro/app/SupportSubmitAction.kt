/*
 * Adapts SupportViewModel.submit into a no-argument function value for callers.
 */
package org.belvotro.app

class SupportSubmitAction(private val viewModel: SupportViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.submit()
    }
}
