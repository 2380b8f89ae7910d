/*
 * Wraps the account view model's policy acceptance as a no-argument callback.
 */
package org.belvotro.app

private class AcceptPolicies(private val receiver: AccountViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.acceptPolicies()
    }
}
