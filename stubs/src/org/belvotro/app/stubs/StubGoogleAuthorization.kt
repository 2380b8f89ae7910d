// Stands in for Google Play services' authorization (Identity.getAuthorizationClient: AuthorizationClient.authorize
// and clearToken), which CalendarCommands uses to get a Calendar access token for an account. Under Robolectric
// there are no Play services, so a test adds @Config(shadows = [ShadowIdentity::class]): each requested account is
// granted at once (consent already given) with an access token of its own, which CalendarStub keeps events under.
package org.belvotro.app.stubs

import android.app.Activity
import android.content.Context
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object StubGoogleAuthorization {
    /** Access tokens by account e-mail, issued on first authorization and dropped by clearToken. */
    val tokens = mutableMapOf<String, String>()
    /** Accounts asked for, in order, with the scopes asked. */
    val requests = mutableListOf<Pair<String, List<String>>>()
    /** When set, authorize fails with this exception, as Play services does when it cannot authorize. */
    var failure: Exception? = null

    fun reset() { tokens.clear(); requests.clear(); failure = null }

    val client: AuthorizationClient = Proxy.newProxyInstance(AuthorizationClient::class.java.classLoader, arrayOf(AuthorizationClient::class.java)) { _, method, args ->
        when (method.name) {
            "authorize" -> {
                val request = args[0] as AuthorizationRequest
                val email = request.account?.name.orEmpty()
                synchronized(this) {
                    requests += email to request.requestedScopes.map { it.scopeUri }
                    failure?.let { Tasks.forException<AuthorizationResult>(it) } ?: Tasks.forResult(AuthorizationResult(null,
                        tokens.getOrPut(email) { "ya29.stub-" + StubServer.api.random(12) }, null,
                        request.requestedScopes.map { it.scopeUri }, null, null))
                }
            }
            "clearToken" -> synchronized(this) { tokens.values.remove((args[0] as ClearTokenRequest).token); Tasks.forResult<Void>(null) }
            else -> throw UnsupportedOperationException(method.name)
        }
    } as AuthorizationClient
}

@Implements(Identity::class)
class ShadowIdentity {
    companion object {
        @JvmStatic @Implementation fun getAuthorizationClient(context: Context): AuthorizationClient = StubGoogleAuthorization.client
        @JvmStatic @Implementation fun getAuthorizationClient(activity: Activity): AuthorizationClient = StubGoogleAuthorization.client
    }
}
