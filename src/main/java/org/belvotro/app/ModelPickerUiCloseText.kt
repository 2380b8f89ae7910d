/*
 * Renders the close label through appText as Row-scoped content.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ModelPickerUiCloseText() {
    Text(text = appText(R.string.ui_close_a159))
}
