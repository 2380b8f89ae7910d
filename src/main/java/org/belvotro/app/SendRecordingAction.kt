/*
 * Builds the click handler that sets sendIds to a one-item list holding this recording's id.
 */
package org.belvotro.app

internal fun RecordingListItem.sendRecording(): () -> Unit {
    return { sendIds = listOf(recording.id) }
}
