/*
 * Keeps the keyboard setup guide state in private preferences: a status set once by offer, reset
 * by reopen and ended by finish, a step clamped to 0..3, and a practice flag. current skips past
 * steps that are already satisfied and saves the new step.
 */
package org.belvotro.app

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.view.inputmethod.InputMethodManager

/** Persists the keyboard setup guide position. */
class KeyboardOnboarding(context: Context) {
    private val prefs = context.getSharedPreferences("keyboard_onboarding_v1", Context.MODE_PRIVATE)

    val active get() = prefs.getString("status", null) == "active"
    var step
        get() = prefs.getInt("step", 0).coerceIn(0, 3)
        set(value) = prefs.edit().putInt("step", value.coerceIn(0, 3)).apply()

    fun offer(newUser: Boolean, selected: Boolean) {
        // Only the first call sets a status; later calls keep whatever status is stored.
        if (prefs.contains("status")) return
        prefs.edit().putString(
            "status",
            if (!newUser && selected) "done" else "active",
        ).apply()
    }

    val practiced get() = prefs.getBoolean("practiced", false)
    fun practiceCompleted() = prefs.edit().putBoolean("practiced", true).apply()
    fun reopen() = prefs.edit().putString("status", "active").putInt("step", 0).putBoolean("practiced", false).apply()
    fun finish(skipped: Boolean) = prefs.edit().putString("status", if (skipped) "skipped" else "done").apply()

    fun current(enabled: Boolean, selected: Boolean, microphone: Boolean): Int {
        val completed = listOf(enabled, selected, microphone)
        var displayed = step
        // Example: step 0 with enabled and selected true and microphone false stops at 2; all true
        // reaches 3, which ends the loop before it indexes past the list.
        while (displayed < 3 && completed[displayed]) displayed++
        if (displayed != step) step = displayed
        return displayed
    }

    companion object {
        fun enabled(context: Context) = context.getSystemService(
            InputMethodManager::class.java,
        ).enabledInputMethodList.any {
            ComponentName(it.packageName, it.serviceName) ==
                ComponentName(context, BelvotroInputMethodService::class.java)
        }
    }
}
