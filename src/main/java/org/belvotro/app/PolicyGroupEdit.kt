/*
 * Two-argument callback that forwards an audience and its edited policy group to the view model.
 */
package org.belvotro.app

private class PolicyGroupEdit(
    private val viewModel: ModelPolicyViewModel,
) : (String, PolicyGroup) -> Unit {
    override fun invoke(audience: String, value: PolicyGroup) {
        viewModel.edit(audience, value)
    }
}
