/*
 * Callback object that asks the view model to reset its draft when invoked.
 */
package org.belvotro.app

private class ResetDraftAction(
    private val viewModel: ModelPolicyViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.resetDraft()
    }
}
