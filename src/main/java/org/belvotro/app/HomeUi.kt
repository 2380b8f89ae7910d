/*
 * Draws the compact home screen: app title, a keyboard and floating-microphone status card,
 * speaking and writing language rows, mode cards, model picker rows, navigation rows and a
 * connection footer, plus a bottom sheet for choosing a language. Language values are read from
 * settings once and cached until a change in the "settings" preferences file bumps a revision
 * counter, which makes the cached reads run again. A language row only records which sheet to open
 * in saveable state, and the sheet writes the choice back to settings. Writes are refused while
 * enabled is false, and rows that need the service also require connected.
 */
package org.belvotro.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun CompactHomeScreen(
    settings: AppSettings,
    enabled: Boolean,
    connected: Boolean,
    checking: Boolean,
    onInputSettings: () -> Unit,
    onWriting: () -> Unit,
    onConversation: () -> Unit,
    onRetry: () -> Unit,
    status: String = "",
    onMicrophoneSize: () -> Unit = {},
    onUsage: () -> Unit = {},
    lab: ModelLabState = ModelLabState(),
    reloadModels: () -> Unit = {},
    onComparison: () -> Unit = {},
    loadModes: suspend () -> List<DictationModeChoice> = {
        ApiClient(settings).dictationModes()
    },
) {
    // Counter whose only job is to serve as the key for the cached settings reads below; each
    // change to it discards and redoes those reads.
    var revision by remember { mutableIntStateOf(0) }
    val context = LocalContext.current
    // Bump the revision on any preference change so the cached settings below are read again.
    DisposableEffect(settings) {
        // Only writes to the "settings" preferences file reach this listener, so a settings value
        // kept anywhere else would stay at its cached value until the composable leaves and
        // re-enters composition.
        val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            revision++
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering on dispose keeps an old listener from bumping the counter after settings
        // changes or the screen leaves composition.
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Each of these reads runs again only when revision changes, not on every recomposition.
    val locale = remember(revision) { settings.locale }
    val writing = remember(revision) { settings.translate }
    val writingLocale = remember(revision) { settings.writingLanguage }
    val micEnabled = remember(revision) { settings.floatingMicrophoneEnabled }
    // Holds "input", "output" or null for no sheet; rememberSaveable keeps an open sheet open
    // across configuration changes.
    var languageDialog by rememberSaveable { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            FlowGlyph(Modifier.size(28.dp), QuietColors.blue)
            // Drops a trailing " Preview" from the app name when it has one; any other name is
            // shown unchanged.
            Text(
                appText(R.string.app_name).removeSuffix(" Preview"),
                Modifier.weight(1f),
                color = QuietColors.ink,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Surface(shape = RoundedCornerShape(12.dp), color = QuietColors.soft) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(start = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Two lines in one Text: the keyboard status first, then the floating microphone
                // state chosen from the cached micEnabled flag.
                Text(
                    "${appText(keyboardStatusResource())}\n${appText(if (micEnabled) R.string.floating_microphone_on else R.string.floating_microphone_off)}",
                    Modifier.weight(1f),
                    color = QuietColors.navy,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                TextButton(
                    onClick = onInputSettings,
                    modifier = Modifier.width(72.dp).heightIn(min = 48.dp),
                ) { Text(appText(R.string.ui_enable_00f7), color = QuietColors.ink) }
            }
        }

    // Held as a composable lambda so the same block can be placed either beside the actions or
    // above them by the width check below.
    val languages: @Composable () -> Unit = {
            Column {
                HomeLanguageRow(
                    label = appText(R.string.ui_speaking_language_990c),
                    value = languageName(locale),
                    selected = true,
                    enabled = enabled,
                    onClick = { languageDialog = "input" },
                )
                // When translation is off, the row shows the keep-original label and the plain
                // (unselected) styling instead of a language name.
                HomeLanguageRow(
                    label = appText(R.string.ui_writing_language_ee0b),
                    value = if (writing) writingLanguageName(writingLocale, writing) else appText(R.string.ui_keep_original_language_f429),
                    selected = writing,
                    enabled = enabled,
                    onClick = { languageDialog = "output" },
                )
            }
        }
    // Rows that open commands or conversation need both enabled and connected, while the size,
    // usage and partial-copy rows stay tappable whatever the flags are.
    val actions: @Composable () -> Unit = {
            Column {
                WritingModeCard(settings, enabled)
                DictationModeCard(settings, enabled, connected, loadModes)
                PreviewModelPickerRows(settings, lab, enabled, connected, reloadModels, onComparison)
                Spacer(Modifier.height(16.dp))
                HorizontalDivider(color = QuietColors.line)
                Spacer(Modifier.height(8.dp))
                AppRow(appText(R.string.mic_adjust_size), onClick = onMicrophoneSize)
                AppRow(appText(R.string.mic_usage), onClick = onUsage)
                AppRow(appText(R.string.partial_copy_title), onClick = { PartialCopyTool.open(context) })
                AppRow(appText(R.string.design_writing_page), enabled = enabled, onClick = onWriting)
                AppRow(
                    "\uc74c\uc131 \uba85\ub839 \u00b7 \ubb38\uad6c \u00b7 \uba54\ubaa8",
                    enabled = enabled && connected,
                    onClick = { CommandMemory.open(context) },
                )
                AppRow(appText(R.string.design_conversation_page), enabled = enabled && connected, onClick = onConversation)
            }
        }

    // maxWidth is measured inside the outer 24dp padding, so a 648dp-wide screen gives 600dp and
    // the two-column layout; in that case each column gets (600 - 32) / 2 = 284dp.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        if (maxWidth >= 600.dp) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { languages() }
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { actions() }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
                languages()
                actions()
            }
        }
    }
        when {
            // checking is tested first, so the spinner replaces the retry row even while
            // disconnected; when connected and not checking, nothing is drawn here.
            checking -> Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Text(
                    appText(R.string.ui_checking_connection_fd09),
                    color = QuietColors.muted,
                    fontSize = 13.sp,
                )
            }
            !connected -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    status.ifBlank { appText(R.string.ui_check_connection_89c3) },
                    Modifier.weight(1f),
                    color = QuietColors.muted,
                    fontSize = 13.sp,
                )
                TextButton(
                    onClick = onRetry,
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = enabled,
                ) { Text(appText(R.string.ui_retry_da62), color = QuietColors.blue) }
            }
        }
    }

    // Copied to a local val so the null check below smart-casts and later string comparisons use
    // one stable value.
    val dialog = languageDialog
    if (dialog != null) {
        // skipPartiallyExpanded opens the sheet at full height, with no half-open stop first.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { languageDialog = null },
            sheetState = sheetState,
            containerColor = Color.White,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    appText(if (dialog == "input") R.string.design_speaking_language else R.string.ui_writing_language_ee0b),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The choice lists are still drawn while disabled, so this note explains why taps
                // on them don't change anything.
                if (!enabled) {
                    Text(
                        appText(R.string.ui_settings_can_be_changed_when_the_current_task_finish_013b),
                        color = QuietColors.muted,
                        fontSize = 13.sp,
                    )
                }
                if (dialog == "input") {
                    // Short language codes are shown as their regional choice entries.
                    ChoiceList(
                        languageChoices,
                        when (locale) { "en" -> "en-US"; "ja" -> "ja-JP"; "ko" -> "ko-KR"; else -> locale },
                        enabled,
                    ) {
                        // When disabled, the callback returns before writing, so the setting is
                        // unchanged and the sheet stays open.
                        if (!enabled) return@ChoiceList
                        settings.locale = it
                        languageDialog = null
                    }
                } else {
                    // The "original" key is not a language code; the callback below treats it as a
                    // request to turn translation off.
                    val choices = listOf("ko" to "한국어", "en" to "English", "ja" to "日本語", "original" to appText(R.string.ui_keep_original_language_f429))
                    // With translation off, "original" is highlighted whatever writingLanguage
                    // holds.
                    ChoiceList(choices, if (writing) writingLocale else "original", enabled) {
                        if (!enabled) return@ChoiceList
                        // Choosing "original" clears only the translate flag and keeps the stored
                        // writing language, so the old language comes back when translation is
                        // turned on again.
                        if (it == "original") {
                            settings.translate = false
                        } else {
                            settings.writingLanguage = it
                            settings.translate = true
                        }
                        languageDialog = null
                    }
                }
                TextButton(
                    onClick = { languageDialog = null },
                    modifier = Modifier.align(Alignment.End).heightIn(min = 48.dp),
                ) { Text(appText(R.string.ui_close_b2eb), color = QuietColors.blue) }
            }
        }
    }
}

/**
 * Draws one tappable language row: a 32dp circle badge, then a label and value strip with a
 * chevron. When selected, the badge is yellow with the flow glyph and the strip has a soft
 * background; otherwise the badge is blue with a white mic icon and the strip is transparent. Taps
 * go to onClick only when enabled is true. The value is capped at 124dp wide, so long names have
 * to fit in that space beside the label, which takes the remaining width.
 */
@Composable
internal fun HomeLanguageRow(
    label: String,
    value: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(32.dp)
                .background(if (selected) QuietColors.yellow else QuietColors.blue, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) FlowGlyph(Modifier.size(20.dp), QuietColors.navy) else Icon(
                painter = painterResource(R.drawable.ic_mic),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.White,
            )
        }
        Row(
            Modifier
                .weight(1f)
                .heightIn(min = 56.dp)
                .background(if (selected) QuietColors.soft else Color.Transparent, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, Modifier.weight(1f), color = QuietColors.muted, fontSize = 13.sp)
            Text(
                value,
                Modifier.widthIn(max = 124.dp).padding(start = 8.dp),
                color = QuietColors.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text("›", Modifier.padding(start = 12.dp), color = QuietColors.muted, fontSize = 24.sp)
        }
    }
}

/** Speaking-language choices: automatic detection, then the regional codes the home sheet maps to. */
val languageChoices: List<Pair<String, String>>
    get() = listOf(
        "auto" to appText(R.string.ui_detect_language_automatically_d1d2),
        "ko-KR" to "한국어",
        "en-US" to "English",
        "ja-JP" to "日本語",
    )
