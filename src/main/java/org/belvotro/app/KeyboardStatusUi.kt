/*
 * Returns a string resource saying whether this app's keyboard is selected, enabled or disabled.
 * The result is recomputed when input method settings change or the lifecycle resumes. A counter
 * bumped by a content observer and by a lifecycle observer serves as the remember key, so the
 * check runs again only after such an event.
 */
package org.belvotro.app

import android.content.ComponentName
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun keyboardStatusResource(): Int {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val version = remember { mutableIntStateOf(0) }
    // Observers are registered per context and lifecycle and removed on dispose, so they do not
    // outlive the composition.
    DisposableEffect(context, lifecycle) {
        // The main looper handler delivers changes on the main thread, where the counter state is
        // written.
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) { version.intValue++ }
        }
        listOf(Settings.Secure.DEFAULT_INPUT_METHOD, Settings.Secure.ENABLED_INPUT_METHODS)
            .forEach {
                context.contentResolver.registerContentObserver(
                    Settings.Secure.getUriFor(it), false, observer,
                )
            }
        val resumed = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) version.intValue++
        }
        lifecycle.addObserver(resumed)
        onDispose {
            context.contentResolver.unregisterContentObserver(observer)
            lifecycle.removeObserver(resumed)
        }
    }
    // Re-read the keyboard state whenever the settings change or the screen resumes.
    return remember(version.intValue) {
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val component = ComponentName(context, BelvotroInputMethodService::class.java)
        // Selected is checked first, so it takes precedence over enabled when both hold.
        when {
            BelvotroInputMethodService.isSelected(context) -> R.string.keyboard_status_selected
            manager.enabledInputMethodList.any {
                ComponentName(it.packageName, it.serviceName) == component
            } -> R.string.keyboard_status_enabled
            else -> R.string.keyboard_status_disabled
        }
    }
}
