/*
 * Adapts UpdateViewModel.cancel into a no-argument function value for callers.
 */
package org.belvotro.app

class CancelUpdateAction(private val viewModel: UpdateViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancel()
    }
}
