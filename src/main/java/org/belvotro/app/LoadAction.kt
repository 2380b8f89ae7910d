/*
 * Callback object that triggers the view model's load each time it is invoked.
 */
package org.belvotro.app

private class LoadAction(
    private val viewModel: ModelPolicyViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
