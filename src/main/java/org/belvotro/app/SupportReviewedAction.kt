/*
 * Passes the given id straight through to SupportViewModel.reviewed.
 */
package org.belvotro.app

class SupportReviewedAction(private val viewModel: SupportViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.reviewed(id)
    }
}
