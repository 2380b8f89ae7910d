/*
 * Shows the current notice as small blue text; notice must be set, because the !! throws on null.
 */
package org.belvotro.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RecordingLibraryContent.NoticeItem() {
    Text(
        notice!!,
        color = QuietColors.blue,
        style = MaterialTheme.typography.bodySmall,
    )
}
