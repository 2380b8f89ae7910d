/*
 * A second no-argument callback forwarding to the activity's microphone configuration.
 */
package org.belvotro.app

private class MicrophoneConfigB(private val receiver: MainActivity) : Function0<Unit> {
    override fun invoke() {
        receiver.configureMicrophone()
    }
}
