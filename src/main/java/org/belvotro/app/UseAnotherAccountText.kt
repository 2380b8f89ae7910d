/*
 * Reusable RowScope content that emits one Text, with the string taken from appText applied to one
 * string resource id.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val UseAnotherAccountText: @Composable RowScope.() -> Unit = { Text(appText(R.string.ui_use_another_account_9602)) }
