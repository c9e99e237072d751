// Stands in for Google Play services' Identity authorization API, which these machines lack.
// Registered with Robolectric (the host) in src/test/resources/robolectric.properties; test
// classpath only. Authorization answers at once, as for a user who already granted the scopes,
// with a server auth code.
package signin

import android.app.Activity
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

@Implements(Identity::class)
class ShadowIdentity {
    companion object {
        /**
         * Any call but authorize gives null in this stub, whereas the real client's other methods
         * return a Task or a result.
         */
        @JvmStatic
        @Implementation
        fun getAuthorizationClient(activity: Activity): AuthorizationClient =
            Proxy.newProxyInstance(ShadowIdentity::class.java.classLoader, arrayOf(AuthorizationClient::class.java)) { _, method, args ->
                if (method.name != "authorize") return@newProxyInstance null
                val scopes = (args[0] as AuthorizationRequest).requestedScopes.map { it.scopeUri }
                Tasks.forResult(AuthorizationResult("stand-in-server-auth-code", null, null, scopes, null, null))
            } as AuthorizationClient
    }
}
