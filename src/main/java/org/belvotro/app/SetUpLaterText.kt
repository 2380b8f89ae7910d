/*
 * Row-receiver composable content holding one Text element, its string supplied by appText from a
 * string resource.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val SetUpLaterText: @Composable RowScope.() -> Unit = { Text(appText(R.string.ui_set_up_later_5bbc)) }
