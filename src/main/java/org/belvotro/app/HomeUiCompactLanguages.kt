/*
 * Draws the home screen's two language rows in a column with a rail behind them; a tap only writes
 * a key into the shared languageSheet state, and whatever reads that state opens the matching
 * sheet.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

// Speaking and writing language rows joined by a vertical line; tapping a row opens its language sheet.
@Composable
internal fun CompactLanguages(
    locale: String,
    writing: String,
    translate: Boolean,
    enabled: Boolean,
    languageSheet: MutableState<String>,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .drawBehind {
                // The line sits at x = 16dp and runs from 32dp below the top to 32dp above the
                // bottom, so it links the rows without touching the column edges; a 120dp column
                // gets a 56dp line.
                drawLine(
                    QuietColors.line,
                    Offset(16.dp.toPx(), 32.dp.toPx()),
                    Offset(16.dp.toPx(), size.height - 32.dp.toPx()),
                    2.dp.toPx(),
                    StrokeCap.Round,
                )
            },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Writes "input" so that the reader of languageSheet opens the speaking-language sheet.
        HomeLanguageRow(appText(R.string.design_speaking_language), languageName(locale), false, enabled) { languageSheet.value = "input" }
        // When translate is off, this row shows the keep-original label instead of a language
        // name; tapping it writes "writing".
        HomeLanguageRow(
            appText(R.string.ui_writing_language_ee0b),
            if (translate) languageName(writing) else appText(R.string.ui_keep_original_language_f429),
            true,
            enabled,
        ) { languageSheet.value = "writing" }
    }
}
