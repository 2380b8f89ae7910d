package org.belvotro.app

/**
 * Passes category, query and sort to filter in that order.
 */
class SupportFilterAction(private val viewModel: SupportViewModel) : (String, String, String) -> Unit {
    override fun invoke(category: String, query: String, sort: String) {
        viewModel.filter(category, query, sort)
    }
}
