package org.belvotro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.sp

@Composable
internal fun InputAiCleanupContent(
    inputAiEnabled: Boolean,
    enabled: Boolean,
    settings: AppSettings,
    translate: Boolean,
    voiceDelegate: State<VoiceState>,
) {
    val voice by voiceDelegate
    // Locked while a session is active or voice is starting, recording, processing or inserting.
    // onChange checks activeId again because a session may have started since the last
    // recomposition.
    SettingsToggle(
        appText(R.string.input_ai_cleanup),
        appText(R.string.input_ai_cleanup_help),
        inputAiEnabled,
        enabled = enabled && Session.activeId == null &&
            voice.stage !in listOf(
                Stage.STARTING,
                Stage.RECORDING,
                Stage.PROCESSING,
                Stage.INSERTING,
            ),
        onChange = {
            if (Session.activeId == null) settings.inputAiCleanupEnabled = it
        },
    )
    // Shown whenever translate is on, independent of whether cleanup is enabled.
    if (translate) {
        Text(
            appText(R.string.input_ai_translation_required),
            color = QuietColors.muted,
            fontSize = 12.sp,
        )
    }
    if (!inputAiEnabled) {
        Text(
            appText(R.string.input_ai_styles_required),
            color = QuietColors.muted,
            fontSize = 12.sp,
        )
    }
}
