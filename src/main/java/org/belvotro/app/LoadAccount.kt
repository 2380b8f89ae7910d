/*
 * Wraps the account view model's load call as a no-argument callback.
 */
package org.belvotro.app

private class LoadAccount(private val receiver: AccountViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.load()
    }
}
