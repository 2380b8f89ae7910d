/*
 * Callback object that asks the view model to save when invoked.
 */
package org.belvotro.app

private class SaveAction(
    private val viewModel: ModelPolicyViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.save()
    }
}
