/*
 * Adapts MainActivity.configureMicrophone into a no-argument function value for callers.
 */
package org.belvotro.app

class ConfigureMicrophoneAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.configureMicrophone()
    }
}
