package org.belvotro.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class CommandActivity : ComponentActivity() {
    internal val vm: CommandViewModel by lazy { ViewModelProvider(this)[CommandViewModel::class.java] }
    private val account: AccountViewModel by lazy { ViewModelProvider(this)[AccountViewModel::class.java] }
    private var authResult: CompletableDeferred<AuthorizationResult>? = null
    private val authorize = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
            result ->
        val pending = authResult
        // Takes the deferred and clears the slot before completing it, so a result can complete
        // only one waiting request, and a late result finds nothing to complete.
        authResult = null
        // A cancelled consent screen and one that returns no data both fail the waiting request.
        if (result.resultCode != RESULT_OK || result.data == null) pending?.completeExceptionally(ApiFailure("google_login_cancelled"))
        else runCatching { Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(result.data) }
            .onSuccess { pending?.complete(it) }
            .onFailure { pending?.completeExceptionally(ApiFailure("calendar_authorization_failed")) }
    }

    private val permissions = registerForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
        if (allowed && vm.valid()) vm.controller.start(vm.reference)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppEntry.initialize(this)
        account.load()
        // Only on first creation: after recreation the saved state already holds the earlier
        // share, and handling it again would duplicate it.
        if (savedInstanceState == null && intent.action == Intent.ACTION_SEND &&
            intent.type == "text/plain") {
            intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.let(vm::receiveShare)
        }
        setContent {
            BelvotroTheme {
                CommandContent()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest share instead of the
        // one that launched the activity.
        setIntent(intent)
        if (intent.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.let(vm::receiveShare)
        }
    }

    override fun onStart() {
        super.onStart()
        vm.controller.connect()
    }

    override fun onStop() {
        // Cancels before disconnecting, so no work is left running on a dropped connection while
        // the activity is stopped.
        vm.controller.cancel()
        vm.controller.disconnect()
        super.onStop()
    }

    // Requests calendar access for the account, asking the user for consent when Google needs it.
    internal suspend fun token(accountName: String): String {
        val first = suspendCancellableCoroutine<AuthorizationResult> { continuation ->
            vm.calendar.authorization(accountName)
                .addOnSuccessListener(continuation::resume)
                .addOnFailureListener(continuation::resumeWithException)
        }
        val result = if (first.hasResolution()) {
            val pending = CompletableDeferred<AuthorizationResult>()
            authResult = pending
            try {
                authorize.launch(IntentSenderRequest.Builder(requireNotNull(first.pendingIntent).intentSender).build())
                pending.await()
            } finally {
                // Clears the slot only if it still holds this call's deferred, so a newer token
                // request that replaced it is not dropped when this one is cancelled or fails.
                if (authResult === pending) authResult = null
            }
        } else first
        // A blank or missing access token counts as a failed authorization instead of being
        // returned.
        return result.accessToken?.takeIf(String::isNotBlank) ?: throw ApiFailure("calendar_authorization_failed")
    }

}
