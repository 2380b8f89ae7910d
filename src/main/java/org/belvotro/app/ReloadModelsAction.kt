/*
 * Same as LoadModelsAction: invoking it calls ModelLabViewModel.loadModels.
 */
package org.belvotro.app

class ReloadModelsAction(private val viewModel: ModelLabViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadModels()
    }
}
