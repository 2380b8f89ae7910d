/*
 * Function object that forwards a chosen audience string to the view model.
 */
package org.belvotro.app

private class AudienceChange(
    private val viewModel: ModelPolicyViewModel,
) : (String) -> Unit {
    override fun invoke(audience: String) {
        viewModel.audience(audience)
    }
}
