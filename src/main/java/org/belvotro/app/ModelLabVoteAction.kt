/*
 * Same forwarding as ModelLabRevoteAction: all four arguments go by position to
 * ModelLabViewModel.vote.
 */
package org.belvotro.app

class ModelLabVoteAction(private val viewModel: ModelLabViewModel) : (String?, String?, String, () -> Unit) -> Unit {
    override fun invoke(p1: String?, p2: String?, p3: String, p4: () -> Unit) {
        viewModel.vote(p1, p2, p3, p4)
    }
}
