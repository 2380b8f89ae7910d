/*
 * Row-scoped content for a content slot, which emits a single Text built from appText's result for
 * one string resource.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val AgreeAndContinueText: @Composable RowScope.() -> Unit = { Text(appText(R.string.ui_agree_and_continue_5a34)) }
