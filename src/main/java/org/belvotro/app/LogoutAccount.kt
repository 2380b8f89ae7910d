/*
 * Wraps the account view model's logout as a no-argument callback.
 */
package org.belvotro.app

private class LogoutAccount(private val receiver: AccountViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.logout()
    }
}
