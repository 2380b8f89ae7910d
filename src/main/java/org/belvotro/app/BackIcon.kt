package org.belvotro.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The back arrow of the model policy top bar; it carries the spoken back label. */
@Composable
internal fun BackIcon() {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, appText(R.string.policy_back), Modifier.size(24.dp), tint = QuietColors.ink)
}
