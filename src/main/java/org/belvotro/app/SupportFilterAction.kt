package org.belvotro.app

/**
 * Passes category, status and query to filter in that order.
 */
class SupportFilterAction(private val viewModel: SupportViewModel) : (String, String, String) -> Unit {
    override fun invoke(category: String, status: String, query: String) {
        viewModel.filter(category, status, query)
    }
}
