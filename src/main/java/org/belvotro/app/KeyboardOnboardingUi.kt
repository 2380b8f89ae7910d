/*
 * Shows a four-step keyboard setup flow: enable the keyboard in system settings, select it, allow
 * the microphone, then try it in a practice field. The step index comes from store.current, fed
 * with the live enabled, selected and microphone state, and is recomputed only when revision,
 * enableStatus or the local refresh counter changes. A DisposableEffect ties the shared
 * KeyboardPractice flags (visible, focused) and its cancel call to the lifecycle and to the
 * practice EditText's focus. Buttons either write store.step and bump refresh, or end the flow
 * through close with a flag.
 */
package org.belvotro.app

import android.content.Intent
import android.provider.Settings
import android.text.InputType
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun KeyboardOnboardingScreen(
    store: KeyboardOnboarding,
    revision: Int,
    microphoneAllowed: Boolean,
    allowMicrophone: () -> Unit,
    close: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Read only as a remember key below, so a change in this status re-runs store.current.
    val enableStatus = keyboardStatusResource()
    var refresh by remember { mutableIntStateOf(0) }
    // Writing store.step does not by itself trigger recomposition, so every handler that changes
    // it also bumps refresh. For example, on step 1, Continue sets store.step to 2 and refresh
    // goes from 0 to 1, which re-runs this block.
    val step = remember(revision, enableStatus, refresh) {
        store.current(
            KeyboardOnboarding.enabled(context),
            BelvotroInputMethodService.isSelected(context),
            microphoneAllowed,
        )
    }
    // Collected as state so that an insertion reported by KeyboardPractice recomposes the success
    // text and the finish button.
    val inserted by KeyboardPractice.inserted.collectAsState()
    // Holds the EditText made by the AndroidView factory so the resume handler can ask it for
    // focus; it stays null until the practice step creates the field.
    val practiceField = remember { mutableStateOf<EditText?>(null) }
    // The Unit key runs this setup once each time the screen enters composition, and onDispose
    // runs when it leaves.
    DisposableEffect(Unit) {
        KeyboardPractice.open()
        // Seeds visible from the current lifecycle state before the observer is attached.
        KeyboardPractice.visible = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                KeyboardPractice.visible = false
                KeyboardPractice.cancel(context)
            }
            if (event == Lifecycle.Event.ON_RESUME) {
                KeyboardPractice.visible = true
                // Restores focused from the field's real focus; it is false when no field exists
                // yet.
                KeyboardPractice.focused = practiceField.value?.hasFocus() == true
            }
        }
        lifecycle.addObserver(observer)
        // Mirrors the pause handling, then drops the field reference so the EditText is not kept
        // after the screen leaves.
        onDispose {
            lifecycle.removeObserver(observer)
            KeyboardPractice.visible = false
            KeyboardPractice.cancel(context)
            practiceField.value = null
        }
    }
    // System back behaves like Not now and passes true to close.
    BackHandler { close(true) }
    val title = listOf(
        R.string.setup_enable_title,
        R.string.setup_select_title,
        R.string.setup_mic_title,
        R.string.setup_practice_title,
    )[step]
    val body = listOf(
        R.string.setup_enable_body,
        R.string.setup_select_body,
        R.string.setup_mic_body,
        R.string.setup_practice_body,
    )[step]
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(appText(R.string.setup_title), style = MaterialTheme.typography.titleMedium)
            // Shows the step one-based, so step 2 reads "3 / 4".
            Text("${step + 1} / 4", color = QuietColors.muted)
            Text(appText(title), style = MaterialTheme.typography.headlineSmall)
            Text(appText(body))
            // Steps 0 to 2 get one action button, picked by the same index into the three string
            // ids; step 3 gets the practice field instead.
            if (step < 3) {
                Button(
                    onClick = {
                        when (step) {
                            0 -> context.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
                            // Opens the system input method picker so the user can switch to this
                            // keyboard.
                            1 -> context.getSystemService(InputMethodManager::class.java).showInputMethodPicker()
                            2 -> allowMicrophone()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) { Text(appText(listOf(R.string.keyboard_enable_system, R.string.keyboard_select_system, R.string.ui_allow_microphone_fd8a)[step])) }
            } else {
                Text(appText(R.string.setup_practice_defaults), style = MaterialTheme.typography.bodySmall)
                // On the practice step, if the keyboard is not selected or the microphone is not
                // allowed, Retry cancels practice, resets store.step to 0 and bumps refresh so
                // store.current decides again.
                if (!BelvotroInputMethodService.isSelected(context) || !microphoneAllowed) {
                    Text(appText(R.string.setup_practice_needs_setup))
                    TextButton(
                        onClick = {
                            KeyboardPractice.cancel(context)
                            store.step = 0
                            refresh += 1
                        },
                    ) { Text(appText(R.string.ui_retry_c564)) }
                }
                // The factory runs when the view is created, and records the field in
                // practiceField.
                AndroidView(
                    factory = { viewContext ->
                        EditText(viewContext).apply {
                            practiceField.value = this
                            hint = appText(R.string.setup_practice_hint)
                            contentDescription = appText(R.string.setup_practice_hint)
                            inputType = InputType.TYPE_CLASS_TEXT or
                                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                                InputType.TYPE_TEXT_FLAG_MULTI_LINE
                            // Passes this marker string to the input method through the field's
                            // editor info.
                            privateImeOptions = "belvotro-keyboard-practice-v1"
                            // Stops the view from saving and restoring its typed text across state
                            // restoration.
                            isSaveEnabled = false
                            minLines = 2
                            maxLines = 4
                            // Gaining focus marks practice focused; losing focus cancels it.
                            setOnFocusChangeListener { _, focused ->
                                if (focused) { KeyboardPractice.focused = true } else KeyboardPractice.cancel(viewContext)
                            }
                            // A tap on a field that is already focused fires no focus change, so
                            // the click also sets focused.
                            setOnClickListener { KeyboardPractice.focused = true }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 88.dp),
                )
                // Success shows either for a live insertion or for a practice already recorded in
                // the store.
                if (inserted || store.practiced) {
                    Text(appText(R.string.setup_practice_success), color = QuietColors.blue)
                }
                Text(appText(R.string.setup_practice_safety), style = MaterialTheme.typography.bodySmall)
                Text(appText(R.string.setup_accessibility_optional), color = QuietColors.muted, style = MaterialTheme.typography.bodySmall)
                if (inserted || store.practiced) {
                    Button(
                        onClick = { close(false) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    ) { Text(appText(R.string.ui_use_belvotro_always)) }
                }
            }
            // Continue always cancels practice first; before step 3 it advances one step, and on
            // step 3 it closes with true.
            TextButton(
                onClick = {
                    KeyboardPractice.cancel(context)
                    if (step < 3) {
                        store.step = step + 1
                        refresh += 1
                    } else {
                        close(true)
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text(appText(R.string.ui_continue_f5fd)) }
        }
        // Sits outside the weighted scroll column, so Not now stays pinned at the bottom while the
        // content above scrolls.
        TextButton(onClick = { close(true) }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            Text(appText(R.string.ui_not_now_b30d))
        }
    }
}
