/*
 * Adapts UpdateViewModel.check into a no-argument function value for callers.
 */
package org.belvotro.app

class CheckUpdateAction(private val viewModel: UpdateViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.check()
    }
}
