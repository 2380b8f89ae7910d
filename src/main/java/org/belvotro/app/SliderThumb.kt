/*
 * Draws a custom slider thumb as a solid 16dp circle whose colour depends only on the enabled
 * flag, matching the track's fill colour rule.
 */
package org.belvotro.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

 private class SliderThumb(
    private val enabled: Boolean,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(it: androidx.compose.material3.SliderState) {
        Canvas(Modifier.size(16.dp)) {
            drawCircle(if (enabled) QuietColors.blue else QuietColors.muted)
        }
    }
}
