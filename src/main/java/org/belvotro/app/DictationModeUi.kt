/*
 * Shows two Compose pieces: a settings row whose bottom sheet chooses between standard and
 * realtime dictation, and recording controls that show the elapsed time and choose raw or cleanup
 * finalization. The card reads its displayed settings only when a counter changes. A listener on
 * the "settings" preferences bumps that counter whenever a watched key changes. A separate effect
 * reloads the server's mode list when the account values, the connectivity or the retry counter
 * change. The realtime option is enabled only from that list. The finalization controls write
 * their choice through Session and are selectable only while idle.
 */
package org.belvotro.app

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/**
 * loadModes defaults to building a new ApiClient from settings for each load; any suspend function
 * returning mode choices can be passed instead.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun DictationModeCard(
    settings: AppSettings,
    enabled: Boolean,
    connected: Boolean,
    loadModes: suspend () -> List<DictationModeChoice> = { ApiClient(settings).dictationModes() },
) {
    val context = LocalContext.current
    // Every remember block that reads settings is keyed on this counter, so those values stay
    // stale until the listener bumps it.
    val refresh = remember { mutableIntStateOf(0) }
    // Retry bumps this counter so the load effect restarts even when the account and connectivity
    // are unchanged.
    val retry = remember { mutableIntStateOf(0) }
    var modes by remember { mutableStateOf(emptyList<DictationModeChoice>()) }
    var loading by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    // SharedPreferences holds registered listeners only weakly, so the onDispose lambda's
    // reference is what keeps this listener alive until the composable leaves or settings changes.
    DisposableEffect(settings) {
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // A null key, which a clear() can report, matches neither test and leaves the counter
        // unchanged.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (
                key?.startsWith("realtime_stt_model_") == true ||
                key in listOf(
                    "dictation_mode",
                    "realtime_stt_model",
                    "server",
                    "token_encrypted",
                    "auth_mode",
                    "account_id",
                    "translate",
                    "writing_mode",
                    "floating_microphone_enabled",
                )
            ) {
                refresh.intValue++
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // The list is compared by equality as an effect key, so a refresh caused by, say, "translate"
    // yields an equal list and does not refetch modes. Only a changed server, token, auth mode or
    // account does.
    val account = remember(refresh.intValue) {
        listOf(
            settings.server,
            settings.token,
            settings.authMode,
            settings.accountId,
        )
    }
    // Tapping an option writes the setting, but the radio selection moves only after the listener
    // reports "dictation_mode" and this value is re-read.
    val selectedMode = remember(refresh.intValue) { settings.dictationMode }
    val stopModelActive = remember(refresh.intValue) {
        settings.realtimeSttModel == "gpt-transcribe"
    }
    // This is null while the list is empty, which covers loading, failure and offline, and every
    // later check treats that as not entitled.
    val modeState = modes.firstOrNull { it.id == "realtime" }
    var open by rememberSaveable { mutableStateOf(false) }
    // Clearing modes and failure first ensures an earlier account's entitlement or error is never
    // shown after a restart.
    LaunchedEffect(account, connected, retry.intValue) {
        modes = emptyList()
        failure = null
        if (!connected) {
            loading = false
            return@LaunchedEffect
        }
        loading = true
        try {
            modes = withTimeout(15_000) { loadModes() }
        } catch (error: TimeoutCancellationException) {
            failure = friendlyError(ApiFailure("provider_timeout"))
        } catch (error: CancellationException) {
            // Other cancellations come from a key change or from leaving composition and must
            // propagate so the coroutine actually stops.
            throw error
        } catch (error: Exception) {
            failure = friendlyError(error)
        } finally {
            // This runs on cancellation too; a restarted effect sets loading back to true itself.
            loading = false
        }
    }
    // Any stored mode other than "realtime" is summarised with the standard label.
    AppRow(
        appText(R.string.dictation_mode_title),
        appText(
            if (selectedMode == "realtime") {
                R.string.dictation_realtime
            } else {
                R.string.dictation_standard
            },
        ),
        enabled,
    ) { open = true }
    if (open) {
        val sheetState = rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
        )
        ModalBottomSheet(
            onDismissRequest = { open = false },
            sheetState = sheetState,
            containerColor = Color.White,
        ) {
            // Both flags must be true, so a mode that is available but not entitled still disables
            // the realtime option.
            val entitlementReady = modeState?.available == true && modeState.entitled
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    appText(R.string.dictation_mode_title),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                Column(Modifier.selectableGroup()) {
                    listOf(
                        "standard" to
                            R.string.dictation_standard,
                        "realtime" to
                            R.string.dictation_realtime,
                    ).forEach { (mode, label) ->
                        val optionEnabled =
                            enabled && (mode == "standard" ||
                                entitlementReady)
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 48.dp).selectable(
                                selected = selectedMode == mode,
                                enabled = optionEnabled,
                                role = Role.RadioButton,
                            ) {
                                // This only stores the choice and leaves the sheet open.
                                settings.dictationMode = mode
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null so the whole row is the single touch target that
                            // handles selection.
                            RadioButton(
                                selected = selectedMode == mode,
                                onClick = null,
                                enabled = optionEnabled,
                            )
                            Text(appText(label))
                        }
                    }
                }
                Text(
                    appText(R.string.dictation_standard_help),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    appText(
                        when {
                            stopModelActive -> R.string.model_picker_on_stop_help
                            // When the on-stop model is active it takes precedence. Otherwise,
                            // translation or any writing mode other than "cleanup" that recording
                            // uses (AI cleanup on) switches to the preview-style help text.
                            settings.translate || (settings.inputAiCleanupEnabled && settings.writingMode != "cleanup") -> {
                                R.string.dictation_realtime_preview_help
                            }

                            else -> R.string.dictation_realtime_help
                        },
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The continuous note appears only when the server flags it and the on-stop model
                // is not overriding the help text.
                if (modeState?.continuousPreview == true && !stopModelActive) {
                    Text(
                        appText(R.string.dictation_continuous_help),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The first matching branch wins, and && binds tighter than ||. For example, with
                // no connection and no failure, modeState is null and loading is false, so the
                // check-connection text is shown. An entitled mode whose reason is "plan_required"
                // still shows the plan message.
                val status = when {
                    !enabled -> appText(R.string.keyboard_mode_busy)
                    loading -> appText(R.string.keyboard_mode_checking)
                    modeState != null && !modeState.entitled ||
                        modeState?.reason == "plan_required" -> appText(R.string.dictation_plan_required)

                    modeState != null && !modeState.available -> appText(R.string.dictation_realtime_unavailable)
                    failure != null -> failure
                    !connected -> appText(R.string.dictation_check_connection)
                    modeState == null -> appText(R.string.keyboard_mode_missing)
                    else -> null
                }
                status?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Retry is disabled while offline or loading, so it cannot stack loads on top of a
                // running one.
                TextButton(
                    onClick = { retry.intValue++ },
                    enabled = connected && !loading && enabled,
                ) { Text(appText(R.string.keyboard_mode_retry)) }
                Button(
                    onClick = { open = false },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                ) { Text(appText(R.string.model_picker_done)) }
            }
        }
    }
}

/**
 * The elapsed time shows only while state reports RECORDING. A tap on a finalization option
 * reaches Session only if canSelect returns true at that moment.
 */
@Composable
internal fun RealtimeFinalizationControls(
    state: VoiceState,
    settings: AppSettings,
    canSelect: () -> Boolean = { true },
) {
    // This holds elapsed whole seconds, not a start time. It is keyed on the start time so a new
    // recording begins again from zero.
    val startedAt = remember(state.recordingStartedAt) { mutableLongStateOf(0L) }
    LaunchedEffect(state.stage, state.recordingStartedAt) {
        // The loop restarts whenever the stage or start time changes, and it stops updating once
        // recording ends, so the last value stays visible.
        while (state.stage == Stage.RECORDING && state.recordingStartedAt > 0) {
            // For example, 125,400 ms after the start this gives 125 seconds, which shows as 2
            // minutes and 5 seconds.
            startedAt.longValue =
                (SystemClock.elapsedRealtime() - state.recordingStartedAt) / 1000L
            delay(1_000)
        }
    }
    val seconds = startedAt.longValue
    Text(appText(R.string.dictation_recording_time, seconds / 60, seconds % 60))
    val selected = state.finalization
    Row(Modifier.selectableGroup()) {
        listOf(
            "raw" to R.string.dictation_finalization_raw,
            "cleanup" to R.string.dictation_finalization_cleanup,
        ).forEach { (value, label) ->
            val optionEnabled = Session.activeId == null && state.stage == Stage.IDLE
            Row(
                Modifier.weight(1f).selectable(
                    selected = selected == value,
                    enabled = optionEnabled,
                    role = Role.RadioButton,
                ) {
                    if (canSelect()) Session.selectFinalization(settings, value)
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = selected == value,
                    onClick = null,
                    enabled = optionEnabled,
                )
                Text(
                    if (value == "cleanup") {
                        // The cleanup option's label comes from the state rather than a fixed
                        // string resource.
                        state.cleanupLabel
                    } else {
                        appText(label)
                    },
                )
            }
        }
    }
    // The translation note depends only on whether Session's current options carry a target
    // language.
    if (Session.options?.targetLanguage != null) {
        Text(
            appText(R.string.input_ai_translation_required),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
