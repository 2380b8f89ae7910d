package org.belvotro.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
internal fun InputPermissions(
    refresh: () -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on refresh as well, so a new callback re-registers; otherwise the observer would keep
    // calling the first lambda it captured.
    DisposableEffect(lifecycleOwner, refresh) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        InputPermissionsLifecycleDisposable(
            lifecycle = lifecycleOwner.lifecycle,
            observer = observer,
        )
    }
}

private class InputPermissionsLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removing the observer stops later resumes from calling refresh after this composable leaves
     * composition.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
