/*
 * Exposes AccountViewModel.load as a no-argument function value for callers.
 */
package org.belvotro.app

internal class AccountLoadAction(private val viewModel: AccountViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
