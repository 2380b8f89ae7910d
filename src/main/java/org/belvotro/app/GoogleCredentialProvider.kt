/*
 * Abstracts a suspending Google sign-in that yields a string, plus a clear step.
 */
package org.belvotro.app

import android.app.Activity

interface GoogleCredentialProvider {
    suspend fun signIn(activity: Activity, clientId: String, nonce: String): String
    suspend fun clear()
}
