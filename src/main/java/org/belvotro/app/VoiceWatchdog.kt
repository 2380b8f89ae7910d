/*
 * Calls client.cancel() if active is still set after 85 seconds, or if this coroutine is cancelled
 * while active is set.
 */
package org.belvotro.app

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun CoroutineScope.voiceWatchdog(
    active: AtomicBoolean,
    client: ApiClient,
) {
    try {
        delay(85_000L)
        if (active.get()) client.cancel()
    } finally {
        if (active.get() && !isActive) client.cancel()
    }
}
