// Stands in for the device's credential service (Android's system Credential Manager service with
// Google's credential provider behind it), which these machines lack. Robolectric is the host: the
// rule registers this service where the host provides system services, so androidx Credential
// Manager talks to it through the framework CredentialManager as on a device. It answers a
// GetSignInWithGoogleOption with a Google ID token credential for the requested server client id,
// carrying the request's nonce; or, when a test asks, as a user who cancels or has no account.
// Test classpath only.
package signin

import android.content.Context
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.credentials.ICredentialManager
import android.credentials.IGetCredentialCallback
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy
import java.util.Base64

class GoogleSignInStandIn(val subject: String = "google-user-1", val email: String = "sam@example.com") : ExternalResource() {
    enum class Answer { ACCOUNT, CANCEL, NO_ACCOUNT }

    var answer = Answer.ACCOUNT
    var requests = 0
        private set

    override fun before() {
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ICredentialManager::class.java)) { _, method, args ->
            if (method.name == "executeGetCredential") getCredential(args[0] as GetCredentialRequest, args[1] as IGetCredentialCallback)
            null
        }
        ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager::class.java, service as ICredentialManager)
    }

    private fun getCredential(request: GetCredentialRequest, callback: IGetCredentialCallback) {
        requests++
        when (answer) {
            Answer.CANCEL -> callback.onError(GetCredentialException.TYPE_USER_CANCELED, "The account picker was closed.")
            Answer.NO_ACCOUNT -> callback.onError(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device.")
            Answer.ACCOUNT -> {
                val option = GetSignInWithGoogleOption.createFrom(request.credentialOptions.first().credentialRetrievalData)
                val data = GoogleIdTokenCredential.Builder().setId(email)
                    .setIdToken(idToken(option.serverClientId, option.nonce)).build().data
                callback.onResponse(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)))
            }
        }
    }

    /** An unsigned JWT-shaped ID token, as Google issues for [audience] (the server client id). */
    fun idToken(audience: String, nonce: String?): String {
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", audience).put("sub", subject)
            .put("email", email).put("nonce", nonce).put("iat", now).put("exp", now + 3600)
        fun part(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())
        return part("""{"alg":"none","typ":"JWT"}""") + "." + part(claims.toString()) + "." + part("stand-in")
    }
}
