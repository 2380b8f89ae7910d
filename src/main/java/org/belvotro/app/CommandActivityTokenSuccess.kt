/*
 * Resumes a suspended authorization wait with the result that a Play services task delivers, as
 * the success counterpart to CommandActivityTokenFailure.
 */
package org.belvotro.app

import com.google.android.gms.auth.api.identity.AuthorizationResult
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellableContinuation

internal class CommandActivityTokenSuccess(
    private val continuation: CancellableContinuation<in AuthorizationResult>
) : (AuthorizationResult?) -> Unit {
    override fun invoke(authorizationResult: AuthorizationResult?) {
        // The isActive check avoids a second resume, which would throw. The cast lets a null
        // result through, which the declared AuthorizationResult type would otherwise reject.
        if (continuation.isActive) {
            // The result is handed on as received, without a null check
            @Suppress("UNCHECKED_CAST")
            (continuation as Continuation<AuthorizationResult?>).resumeWith(Result.success(authorizationResult))
        }
    }
}
