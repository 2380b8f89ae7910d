/*
 * Stored composable lambda that, invoked inside a RowScope, emits one Text whose string comes from
 * appText.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val EnableSystemKeyboardText: @Composable RowScope.() -> Unit = { Text(appText(R.string.keyboard_enable_system)) }
