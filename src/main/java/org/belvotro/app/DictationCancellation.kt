/*
 * Shared IO coroutine scope; its supervisor job isolates child failures.
 */
package org.belvotro.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object DictationCancellation {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
