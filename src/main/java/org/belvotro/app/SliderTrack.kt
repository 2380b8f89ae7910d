/*
 * Draws a custom slider track: a background line with a fill on top whose length comes from the
 * slider value.
 */
package org.belvotro.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

 private class SliderTrack(
    private val enabled: Boolean,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(slider: androidx.compose.material3.SliderState) {
        Canvas(Modifier.fillMaxWidth().height(4.dp)) {
            // Background line runs across the full width at mid-height, with a stroke width equal
            // to the 4dp canvas height and round caps.
            drawLine(QuietColors.line, Offset(0f, size.height / 2), Offset(size.width, size.height / 2), size.height, StrokeCap.Round)
            // Filled part of the track: slider value shifted by 32 and scaled by 32
            val progress = (slider.value - 32f) / 32f
            // Drawn second so it covers the background; a value of 48 gives progress 0.5 and a
            // fill to half the width.
            drawLine(if (enabled) QuietColors.blue else QuietColors.muted, Offset(0f, size.height / 2), Offset(size.width * progress, size.height / 2), size.height, StrokeCap.Round)
        }
    }
}
