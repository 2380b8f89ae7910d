/*
 * Hands archiving a failure for the given id to the service's archiveFailure.
 */
package org.belvotro.app

suspend fun RecordingService.archiveFailureTask(id: String) {
    archiveFailure(id)
}
