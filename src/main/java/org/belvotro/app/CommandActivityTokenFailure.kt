/*
 * Fails a suspended authorization wait when the Play services task reports failure, and replaces
 * the task's own exception with an ApiFailure.
 */
package org.belvotro.app

import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.tasks.OnFailureListener
import kotlin.Result
import kotlinx.coroutines.CancellableContinuation

internal class CommandActivityTokenFailure(
    private val continuation: CancellableContinuation<in AuthorizationResult>
) : OnFailureListener {
    override fun onFailure(error: Exception) {
        // A continuation may be resumed only once, so a wait that is already finished or cancelled
        // drops the failure.
        if (continuation.isActive) {
            continuation.resumeWith(Result.failure(ApiFailure("calendar_authorization_failed")))
        }
    }
}
