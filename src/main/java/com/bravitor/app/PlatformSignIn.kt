/*
 * Holds the current host Activity and uses it to build a GoogleCredential with both an ID token
 * and a server auth code. attachHost must run before requestCredential, which throws when no
 * Activity is set. requestCredential calls requestIdToken and then requestServerAuthCode in that
 * order, and turns a null from either into an IllegalStateException with a user-facing message.
 * When consent UI is needed, requestServerAuthCode stores a CompletableDeferred in
 * pendingAuthorizationCode, launches the intent sender and suspends. It resumes when the host
 * forwards the matching result to onActivityResult, which completes the deferred with the code or
 * null.
 */
package com.bravitor.app

import android.app.Activity
import android.content.Intent
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import java.security.SecureRandom
import kotlin.coroutines.resume

/**
 * Runs Google sign-in in two steps: an ID token is obtained through Credential
 * Manager, then a server auth code through the Identity authorization API. When
 * the authorization step needs user consent, its result comes back through
 * [onActivityResult].
 */
object PlatformSignIn {

    @Volatile
    private var activity: Activity? = null
    /**
     * Request code passed to startIntentSenderForResult; onActivityResult ignores results carrying
     * any other code.
     */
    private const val googleAuthorizationRequestCode = 7413
    private var pendingAuthorizationCode: CompletableDeferred<String?>? = null

    fun attachHost(host: Any?) {
        // A null or non-Activity host leaves the previously attached Activity in place.
        activity = host as? Activity ?: activity
    }

    fun detachHost(host: Any?) {
        // Identity check, so an old host detaching after a newer one attached does not clear the
        // newer one.
        if (activity === host) activity = null
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Any?) {
        if (requestCode != googleAuthorizationRequestCode) return
        val deferred = pendingAuthorizationCode ?: return
        // Cleared before completing, so a second result with the same request code finds no
        // deferred and is ignored.
        pendingAuthorizationCode = null
        val attachedActivity = activity
        val intent = data as? Intent
        // A missing host, a non-OK result code or non-Intent data completes with null, which
        // requestCredential reports as a failed sign-in.
        if (attachedActivity == null || resultCode != Activity.RESULT_OK || intent == null) {
            deferred.complete(null)
            return
        }
        try {
            val authorizationResult = Identity.getAuthorizationClient(attachedActivity)
                .getAuthorizationResultFromIntent(intent)
            val code = authorizationResult.serverAuthCode
            // A blank code is treated the same as no code.
            deferred.complete(code?.takeIf { it.isNotBlank() })
        } catch (_: ApiException) {
            deferred.complete(null)
        }
    }

    suspend fun requestCredential(): GoogleCredential {
        val host = activity ?: error("Google sign-in host is not attached.")
        val webClientId = NativeVoiceSessionBridge.googleWebClientId
        if (webClientId.isBlank()) {
            throw IllegalStateException("Google sign-in is not configured in this build.")
        }

        // The ID token is requested first; the authorization step only starts after it succeeds.
        val idToken = requestIdToken(host, webClientId)
            ?: error("Google sign-in could not start. Please try again.")
        val serverAuthCode = requestServerAuthCode(host, webClientId)
            ?: error("Google sign-in could not be completed. Please try again.")
        return GoogleCredential(idToken, serverAuthCode)
    }

    private suspend fun requestIdToken(host: Activity, webClientId: String): String? {
        val credentialManager = CredentialManager.create(host)
        val googleIdOption = GetSignInWithGoogleOption.Builder(webClientId)
            .setNonce(newNonce())
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        // NoCredentialException is a subclass of GetCredentialException, so it must be caught
        // before the general case to get its own message.
        val result = try {
            credentialManager.getCredential(context = host, request = request)
        } catch (_: GetCredentialCancellationException) {
            throw GoogleSignInCancelledException()
        } catch (_: NoCredentialException) {
            throw IllegalStateException("No Google account is available on this device.")
        } catch (_: GetCredentialException) {
            throw IllegalStateException("Google sign-in is unavailable on this device.")
        }

        return try {
            // A credential that cannot be parsed as a Google ID token yields null rather than
            // throwing.
            GoogleIdTokenCredential.createFrom(result.credential.data).idToken
        } catch (_: Exception) {
            null
        }
    }

    private suspend fun requestServerAuthCode(host: Activity, webClientId: String): String? {
        val authorizationClient = Identity.getAuthorizationClient(host)
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(
                listOf(
                    Scope("openid"),
                    Scope("email"),
                    Scope("profile"),
                ),
            )
            .requestOfflineAccess(webClientId)
            .build()

        // A failed authorize task resumes with null, and the elvis then makes the whole method
        // return null.
        val authorizationResult: AuthorizationResult = suspendCancellableCoroutine<AuthorizationResult?> { continuation ->
            authorizationClient.authorize(request)
                .addOnSuccessListener { continuation.resume(it) }
                .addOnFailureListener { continuation.resume(null) }
        } ?: return null

        // If access is granted without UI, the code is returned directly and no activity result is
        // awaited.
        authorizationResult.serverAuthCode?.takeIf { it.isNotBlank() }?.let { return it }
        val pendingIntent = authorizationResult.pendingIntent ?: return null

        val deferred = CompletableDeferred<String?>()
        // If an earlier consent flow is still awaiting its result, this attempt returns null
        // instead of replacing that deferred.
        if (pendingAuthorizationCode?.isActive == true) return null
        pendingAuthorizationCode = deferred
        try {
            @Suppress("DEPRECATION")
            host.startIntentSenderForResult(pendingIntent.intentSender, googleAuthorizationRequestCode, null, 0, 0, 0)
            // Suspends until onActivityResult completes the deferred stored above.
            return deferred.await()
        } catch (error: Exception) {
            // Cleared so a failed launch does not block later sign-in attempts. A cancelled
            // caller stays cancelled.
            pendingAuthorizationCode = null
            if (error is CancellationException) throw error
            return null
        }
    }

    private val secureRandom = SecureRandom()
    private fun newNonce(): String {
        val bytes = ByteArray(32)
        secureRandom.nextBytes(bytes)
        // Each byte becomes two lowercase hex digits, so 32 bytes give a 64-character nonce; a
        // byte of -1 formats as "ff".
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
