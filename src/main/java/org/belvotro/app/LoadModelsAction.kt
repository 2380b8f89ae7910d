/*
 * Adapts ModelLabViewModel.loadModels into a no-argument function value for callers.
 */
package org.belvotro.app

class LoadModelsAction(private val viewModel: ModelLabViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadModels()
    }
}
