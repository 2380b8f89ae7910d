/*
 * Builds the click handler that stores this recording's id in details.
 */
package org.belvotro.app

internal fun RecordingListItem.showDetails(): () -> Unit {
    return { details = recording.id }
}
