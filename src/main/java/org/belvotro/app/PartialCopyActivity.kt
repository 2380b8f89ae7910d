/*
 * The partial copy screen. It reads the text on the clipboard once the window has focus (Android
 * hands the clipboard only to the focused app), lists each run of seven or more digits that
 * PartialCopySnapshot finds, and copies the digits of a chosen run, or a part of the text the user
 * selected. The clipboard as it was can be put back.
 */
package org.belvotro.app

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

internal data class PartialCopyRange(val start: Int, val end: Int)

/** A run of digits and the text around it, shown so the user can tell the runs apart. */
internal data class PartialCopyCandidate(val range: PartialCopyRange, val context: PartialCopyRange)

class PartialCopyActivity : ComponentActivity() {
    private var snapshot by mutableStateOf<PartialCopySnapshot?>(null)
    private var original: ClipData? = null
    private var notice by mutableStateOf<Int?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { BelvotroTheme { Screen() } }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && snapshot == null) read()
    }

    private fun read() {
        notice = null
        val clip = try {
            getSystemService(ClipboardManager::class.java).primaryClip
        } catch (_: Exception) {
            notice = R.string.partial_copy_read_failed
            return
        }
        if (clip == null || clip.itemCount == 0) {
            // Without focus the system hands out no clip at all, so an empty answer may be either.
            notice = if (hasWindowFocus()) R.string.partial_copy_empty else R.string.partial_copy_focus_retry
            return
        }
        val text = clip.getItemAt(0).text?.toString()
        if (text.isNullOrEmpty()) {
            notice = R.string.partial_copy_text_only
            return
        }
        if (clip.itemCount > 1) notice = R.string.partial_copy_multiple
        original = clip
        snapshot = PartialCopySnapshot(text)
    }

    private fun copy(clip: ClipData) {
        // The system confirms a clipboard write itself (Android 13 and later).
        try {
            getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
        } catch (_: Exception) {
            Toast.makeText(this, R.string.partial_copy_write_failed, Toast.LENGTH_SHORT).show()
        }
    }

    @androidx.compose.runtime.Composable
    private fun Screen() {
        val current = snapshot
        var field by remember(current) { mutableStateOf(TextFieldValue(current?.text.orEmpty())) }
        Column(
            Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppPageHeader(appText(R.string.partial_copy_title), ::finish)
            Text(appText(R.string.partial_copy_hint))
            notice?.let { Text(appText(it)) }
            if (current != null) {
                AppSectionTitle(appText(R.string.partial_copy_candidates))
                if (current.candidates.isEmpty()) Text(appText(R.string.partial_copy_no_candidates))
                current.candidates.forEach { candidate ->
                    val digits = current.selectedText(candidate.range).orEmpty().filter { it in '0'..'9' }
                    AppRow(current.selectedText(candidate.context).orEmpty(), appText(R.string.partial_copy_copy)) {
                        copy(ClipData.newPlainText(digits, digits))
                    }
                }
                // Read-only, so the text can only be selected, never changed.
                OutlinedTextField(field, { field = it.copy(text = current.text) }, Modifier.fillMaxWidth(), readOnly = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = {
                        val selection: TextRange = field.selection
                        val selected = current.selectedText(selection.start, selection.end)
                        if (selected == null) {
                            Toast.makeText(this@PartialCopyActivity, R.string.partial_copy_selection_required, Toast.LENGTH_SHORT).show()
                        } else copy(ClipData.newPlainText(selected, selected))
                    }) { Text(appText(R.string.partial_copy_selection_copy)) }
                    original?.let { clip -> TextButton(onClick = { copy(clip) }) { Text(appText(R.string.partial_copy_restore)) } }
                }
            }
            TextButton(onClick = { snapshot = null; read() }) { Text(appText(R.string.partial_copy_reload)) }
        }
    }
}
