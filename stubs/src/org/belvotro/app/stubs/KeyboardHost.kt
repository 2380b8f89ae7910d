// Stands in for the system's input method manager under Robolectric: binds the app's keyboard service
// to a focused field of another activity as the system does (startInput with the field's own input
// connection, then the input view), and lets a test press its keys as a finger would.
package org.belvotro.app.stubs

import android.app.Activity
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import org.belvotro.app.BelvotroInputMethodService
import org.belvotro.app.R
import org.belvotro.app.Session
import org.belvotro.app.Stage
import org.belvotro.app.stubs.RobolectricHost.settle
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

object KeyboardHost {
    /** A focused text field of another activity, whose window has focus as on a device (else its key events are dropped). */
    fun field(inputType: Int = InputType.TYPE_CLASS_TEXT): EditText {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        return EditText(activity).also { it.inputType = inputType; activity.setContentView(it); it.requestFocus() }
    }

    /** Binds a new keyboard to [field] as the system does when the field takes focus; returns its input view. */
    fun keyboard(field: EditText): View {
        val service = Robolectric.setupService(BelvotroInputMethodService::class.java)
        val info = EditorInfo().also { it.packageName = field.context.packageName }
        val connection = field.onCreateInputConnection(info)
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        val view = service.onCreateInputView()
        service.onStartInputView(info, false)
        return view
    }

    fun views(view: View): List<View> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOf(view)

    /** Presses the keys labelled [labels], in order. */
    fun press(keyboard: View, vararg labels: String) = labels.forEach { label ->
        views(keyboard).first { it.contentDescription == label }.performClick()
    }

    /** The keyboard's status line. */
    fun status(keyboard: View) = (views(keyboard).first { it.javaClass == TextView::class.java } as TextView).text.toString()

    /** Taps the microphone key, runs [during] while it records the stand-in microphone, taps it again and waits for [until]. */
    fun dictate(keyboard: View, during: () -> Unit = {}, until: () -> Boolean) {
        val microphone = RuntimeEnvironment.getApplication().getString(R.string.keyboard_voice_start)
        press(keyboard, microphone)
        ServiceHost.deliver()
        settle(5_000) { Session.state.value.stage == Stage.RECORDING }
        during()
        settle(1_800)
        press(keyboard, RuntimeEnvironment.getApplication().getString(R.string.ui_stop_recording_39d7))
        ServiceHost.deliver()
        settle(20_000, until)
    }
}
