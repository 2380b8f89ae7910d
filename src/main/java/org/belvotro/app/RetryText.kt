/*
 * Emits a single Text from appText inside any RowScope slot that accepts this lambda type.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val RetryText: @Composable RowScope.() -> Unit = { Text(appText(R.string.ui_retry_ecf6)) }
