/*
 * Shows the retention control with the settings, current retention value and controls flag.
 */
package org.belvotro.app

import androidx.compose.runtime.Composable

@Composable
internal fun RecordingLibraryContent.RetentionItem() {
    RecordingRetentionControl(settings, state.retention, controls)
}
