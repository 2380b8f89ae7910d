/*
 * Renders the compare label through appText at a fixed 13 sp size, and can be called only inside
 * Row-scoped content.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ModelPickerUiCompareText() {
    Text(text = appText(R.string.model_picker_compare), fontSize = 13.sp)
}
