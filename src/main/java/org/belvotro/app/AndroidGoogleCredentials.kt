/*
 * Signs a user in with Google through the Android Credential Manager and returns the Google ID
 * token string, or clears the stored credential state. signIn wraps the activity in a
 * MutableContextWrapper for the request and re-points it at the application context afterwards.
 * Every failure leaves as an ApiFailure carrying a fixed error code.
 */
package org.belvotro.app

import android.app.Activity
import android.content.Context
import android.content.MutableContextWrapper
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

class AndroidGoogleCredentials(context: Context) : GoogleCredentialProvider {
    /**
     * Built from the application context rather than the given one, and shared by signIn and
     * clear.
     */
    private val manager = CredentialManager.create(context.applicationContext)

    /**
     * The nonce is set on the sign-in option, so it is carried in the ID token that comes back.
     */
    override suspend fun signIn(activity: Activity, clientId: String, nonce: String): String {
        val googleIdOption = GetSignInWithGoogleOption.Builder(clientId)
            .setNonce(nonce)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()
        val activityWrapper = MutableContextWrapper(activity)
        return try {
            val response = manager.getCredential(activityWrapper, request)
            val credential = response.credential
            // Any other credential kind fails with the same code as a token that cannot be parsed.
            if (credential !is CustomCredential || credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                throw ApiFailure("google_invalid_token")
            }

            try {
                GoogleIdTokenCredential.createFrom(credential.data).idToken
            } catch (_: Exception) {
                throw ApiFailure("google_invalid_token")
            }
        } catch (e: GetCredentialCancellationException) {
            throw ApiFailure("google_login_cancelled")
        } catch (e: GetCredentialException) {
            throw ApiFailure("google_login_failed")
        } finally {
            // Point the wrapper back at the application context once the request is over.
            activityWrapper.baseContext = activity.applicationContext
        }
    }

    override suspend fun clear() {
        // Used on sign-out so that later sign-ins do not reuse the stored credential state.
        manager.clearCredentialState(ClearCredentialStateRequest())
    }
}
