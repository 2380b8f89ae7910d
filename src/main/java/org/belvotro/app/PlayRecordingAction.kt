/*
 * Builds the click handler that passes this row's recording id to play.
 */
package org.belvotro.app

internal fun RecordingListItem.playRecording(): () -> Unit {
    return { play(recording.id) }
}
