/*
 * Shows words[3] as a 14sp label inside a Row, limited to two lines and ellipsized beyond that.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

internal class ReadingControlLabel(
    private val words: List<String>,
) {
    @Composable
    fun RowScope.Content() {
        // words must hold at least four entries, or this index throws.
        Text(
            text = words[3],
            fontSize = 14.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }

}
