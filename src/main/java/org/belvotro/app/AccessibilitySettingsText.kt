/*
 * Reusable row-scoped composable content that draws one Text with the string appText returns for
 * its resource id.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val AccessibilitySettingsText: @Composable RowScope.() -> Unit = { Text(appText(R.string.ui_accessibility_settings_0b5b)) }
