/*
 * Persists per-item check states in the private settings preferences under keys such as
 * consent_draft_a_2_x for account a and version 2; with a blank account or version, reads return
 * false and writes are dropped.
 */
package org.belvotro.app

import android.content.Context
import android.content.SharedPreferences

internal class PolicyDraft(context: Context, account: String, version: String) {
    private val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val prefix = "consent_draft_${account}_${version}_"
    private val valid = account.isNotBlank() && version.isNotBlank()

    fun checked(item: String): Boolean = valid && prefs.getBoolean(prefix + item, false)

    fun check(item: String, value: Boolean) {
        if (!valid) return
        prefs.edit().putBoolean(prefix + item, value).apply()
    }
}
