/*
 * Builds the checkbox handler; the new checked value is dropped and only the id reaches select.
 */
package org.belvotro.app

internal fun RecordingListItem.selectToggle(): (Boolean) -> Unit {
    return { _ -> select(recording.id) }
}
