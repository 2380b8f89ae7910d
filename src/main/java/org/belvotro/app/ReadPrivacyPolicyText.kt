/*
 * Keeps a Text label as a RowScope composable lambda, so callers pass it as slot content and do
 * not write the Text call themselves.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val ReadPrivacyPolicyText: @Composable RowScope.() -> Unit = { Text(appText(R.string.ui_read_privacy_policy_1bbc)) }
