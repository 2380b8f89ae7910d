/*
 * Wraps the activity's microphone configuration as a no-argument callback.
 */
package org.belvotro.app

private class MicrophoneConfigA(private val receiver: MainActivity) : Function0<Unit> {
    override fun invoke() {
        receiver.configureMicrophone()
    }
}
