/*
 * Forwards a flag and an integer unchanged to SupportViewModel.load.
 */
package org.belvotro.app

class SupportLoadAction(private val viewModel: SupportViewModel) : (Boolean, Int) -> Unit {
    override fun invoke(p1: Boolean, p2: Int) {
        viewModel.load(p1, p2)
    }
}
