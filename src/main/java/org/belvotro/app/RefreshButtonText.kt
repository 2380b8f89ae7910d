/*
 * Labels the refresh button cancel while the library is busy and refresh otherwise, matching its
 * click action.
 */
package org.belvotro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RefreshButtonText(state: RecordingLibraryState) {
    Text(appText(if (state.busy) R.string.ui_cancel_9bc1 else R.string.ui_refresh_history_2b52))
}
