/*
 * Renders a policy page as a fixed header above a scrolling body built from a loaded policies
 * object. The caller's `kind` picks both the title and the array of sections shown. `AccountState`
 * drives the view: `loadingPolicies` shows a progress bar, and a null `policies` shows a retry
 * button instead of content.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PolicyScreen(
    kind: String,
    state: AccountState,
    retry: () -> Unit,
    back: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Only the exact string "terms" selects the terms title; any other `kind` gets the
        // privacy-policy title.
        AppPageHeader(appText(if (kind == "terms") R.string.ui_terms_of_service_dd70 else R.string.ui_privacy_policy_c5a0), back)
        // `weight(1f)` gives this column the space left under the header, so only the body
        // scrolls.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            if (state.loadingPolicies) LinearProgressIndicator(Modifier.fillMaxWidth())
            val policies = state.policies
            if (policies == null) {
                // Retry is disabled while `state.busy` is true, which stops repeated requests.
                TextButton(retry, enabled = !state.busy, content = RetryText)
            } else {
                val notice = policies.getString("notice")
                Text(notice, color = QuietColors.muted, style = MaterialTheme.typography.bodySmall)
                Text(appText(R.string.ui_version_88b8, policies.getString("version")), color = QuietColors.muted, style = MaterialTheme.typography.bodySmall)
                // `kind` is also the key of the section array, so "terms" reads
                // `policies["terms"]`, and each entry supplies "title" and "text".
                val document = policies.getJSONArray(kind)
                repeat(document.length()) { index ->
                    val section = document.getJSONObject(index)
                    val title = section.getString("title")
                    Text(title, style = MaterialTheme.typography.titleMedium)
                    val body = section.getString("text")
                    Text(body)
                }
            }
        }
    }
}
