/*
 * Suspending ApiClient extension whose only step is calling cancel.
 */
package org.belvotro.app

internal suspend fun ApiClient.close() {
    cancel()
}
