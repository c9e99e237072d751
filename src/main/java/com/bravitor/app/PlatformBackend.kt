/*
 * Wraps the backend's auth, account, rehearsal-feedback and custom-scenario endpoints in suspend
 * functions for the Android app. Most methods switch to Dispatchers.IO, build a URL from
 * RuntimeConfig.backendBaseUrl and call request. They then turn the response or any exception into
 * a result value, a boolean or null, and rethrow CancellationException so coroutine cancellation
 * still propagates. Session state lives in AuthSessionStore: the sign-in methods write it with
 * setSession, and restore, sign-out, account and scenario calls read the stored token first.
 * Account deletion can need a Google re-authentication payload, which signInWithGoogle builds and
 * completeDeleteAccount consumes.
 */
package com.bravitor.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Android auth and custom-scenario client.
 */
object PlatformBackend {
    /**
     * Google sign-in is offered only when a web client id is configured, so a blank id hides it.
     */
    val googleSignInAvailable: Boolean
        get() = NativeVoiceSessionBridge.googleWebClientId.isNotBlank()

    /**
     * Always false here; signInWithApple returns a fixed failure message instead of starting a
     * flow.
     */
    val appleSignInAvailable: Boolean
        get() = false

    /**
     * Returns default AuthMethods when no backend URL is configured, parsed /health data on
     * success, and null on any other failure, so callers can tell "no backend" apart from "backend
     * unreachable".
     */
    suspend fun authMethods(): AuthMethods? =
        withContext(Dispatchers.IO) {
            val base = RuntimeConfig.backendBaseUrl
            if (base.isBlank()) return@withContext AuthMethods()
            try {
                parseAuthMethods(request("GET", "$base/health", bearerToken = null))
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            }
        }

    /**
     * Creates an anonymous server session unless a token is already stored, sending "there" for a
     * blank user name. Returns false when no backend URL is configured or on any request, parse or
     * storage failure.
     */
    suspend fun ensureSession(userName: String = "there"): Boolean =
        withContext(Dispatchers.IO) {
            // This runs before the early returns, so it is called even when no request is made.
            AuthSessionStore.beginSignInAttempt()
            if (RuntimeConfig.backendBaseUrl.isBlank()) return@withContext false
            // An existing non-blank token returns true without asking the server; restoreSession
            // is the method that checks a token against the backend.
            if (!AuthSessionStore.sessionToken.isNullOrBlank()) return@withContext true
            try {
                val body = encodeJsonObject(mapOf(
                    "user_name" to userName.ifBlank { "there" },
                    "terms_accepted" to true,
                    "terms_version" to TERMS_VERSION,
                ))
                val response = parseServerSessionResponse(request(
                    "POST",
                    "${RuntimeConfig.backendBaseUrl}/v1/auth/anonymous",
                    body = body,
                    bearerToken = null,
                ))
                    ?: error("Invalid authentication response.")
                // If the caller was cancelled while the request was in flight, this throws before
                // setSession, so the late response is never stored.
                ensureActive()
                AuthSessionStore.setSession(response)
                true
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                false
            }
        }

    /**
     * Checks a stored token against /v1/auth/session. On failure,
     * shouldClearSessionAfterRestoreFailure gets the HTTP status, or null for non-HTTP errors, and
     * decides whether the session is cleared (false) or kept (true).
     */
    suspend fun restoreSession(): Boolean =
        withContext(Dispatchers.IO) {
            if (RuntimeConfig.backendBaseUrl.isBlank()) return@withContext false
            // attachHost runs before the token check, so it is called whenever a backend URL
            // exists, even with no stored session.
            AuthSessionStore.attachHost(null)
            if (AuthSessionStore.sessionToken.isNullOrBlank()) return@withContext false
            try {
                // The response body is ignored; only whether the call throws matters.
                request("GET", "${RuntimeConfig.backendBaseUrl}/v1/auth/session")
                true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                val status = (error as? BackendHttpException)?.statusCode
                if (shouldClearSessionAfterRestoreFailure(status)) {
                    AuthSessionStore.clear()
                    false
                } else {
                    // Keep the session when the failure does not call for clearing it.
                    true
                }
            }
        }

    suspend fun signInWithApple(): AppleSignInResult =
        AppleSignInResult(
            succeeded = false,
            cancelled = false,
            message = "Sign in with Apple is available in the iOS app.",
        )

    /**
     * Gets a Google credential on the caller's context, then exchanges it with the backend on IO.
     * A user cancellation returns cancelled = true with no message. Start-up errors and a null
     * credential return a failure with a message.
     */
    suspend fun signInWithGoogle(): AppleSignInResult {
        AuthSessionStore.beginSignInAttempt()
        if (RuntimeConfig.backendBaseUrl.isBlank()) {
            return AppleSignInResult(
                succeeded = false,
                cancelled = false,
                message = "Sign-in is unavailable because this build has no backend URL.",
            )
        }
        val credential = try {
            GoogleSignInClient.requestCredential()
        } catch (_: GoogleSignInCancelledException) {
            return AppleSignInResult(succeeded = false, cancelled = true)
        } catch (error: Exception) {
            return AppleSignInResult(
                succeeded = false,
                cancelled = false,
                message = error.message ?: "Google sign-in could not start. Please try again.",
            )
        } ?: return AppleSignInResult(
            succeeded = false,
            cancelled = false,
            message = "Google sign-in could not start. Please try again.",
        )
        // Built from the same id token and server auth code before the exchange and returned on
        // success, so completeDeleteAccount can reuse it without another Google prompt.
        val reauthBody = providerReauthDeleteBody(credential.idToken, credential.serverAuthCode)
        return withContext(Dispatchers.IO) {
            try {
                val body = encodeJsonObject(mapOf(
                    "identity_token" to credential.idToken,
                    "terms_accepted" to true,
                    "terms_version" to TERMS_VERSION,
                    "authorization_code" to credential.serverAuthCode,
                ))
                val response = parseServerSessionResponse(request(
                    "POST",
                    "${RuntimeConfig.backendBaseUrl}/v1/auth/google",
                    body = body,
                    bearerToken = null,
                ))
                    ?: error("Invalid authentication response.")
                ensureActive()
                AuthSessionStore.setSession(response)
                AppleSignInResult(
                    succeeded = true,
                    cancelled = false,
                    isNewUser = response.isNewUser,
                    reauthPayload = reauthBody,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                AppleSignInResult(
                    succeeded = false,
                    cancelled = false,
                    message = when {
                        // Storage failures, 429 and 503 get specific messages; every other error,
                        // including an unparseable response, gets the generic one.
                        error is SessionPersistenceException -> "Sign-in succeeded, but this device couldn’t store your session. Please try again."
                        (error as? BackendHttpException)?.statusCode == 429 -> "Too many sign-in attempts. Please wait a moment and try again."
                        (error as? BackendHttpException)?.statusCode == 503 -> "Sign-in is temporarily unavailable. Please try again later."
                        else -> "We couldn’t verify your Google account. Check your connection and try again."
                    },
                )
            }
        }
    }

    /**
     * Only "google" is handled, and any other provider fails at once. A payload stored on result
     * takes precedence over the reauthPayload argument, which is used only when non-blank.
     */
    suspend fun completeDeleteAccount(
        provider: String,
        result: AppleSignInResult,
        reauthPayload: String?,
    ): DeleteAccountResult =
        if (provider != "google") {
            DeleteAccountResult.failed()
        } else {
            val payload = result.reauthPayload
                ?: reauthPayload?.takeIf { it.isNotBlank() }
            when {
                // With no payload, a cancelled sign-in is reported as cancelled rather than
                // failed. For example, result.cancelled = true with reauthPayload = null gives
                // DeleteAccountResult.cancelled.
                payload.isNullOrBlank() -> if (result.cancelled) DeleteAccountResult.cancelled else DeleteAccountResult.failed()
                RuntimeConfig.backendBaseUrl.isBlank() || AuthSessionStore.sessionToken.isNullOrBlank() ->
                    DeleteAccountResult.failed()
                else -> withContext(Dispatchers.IO) {
                    try {
                        // The payload goes in request's third positional argument, the same slot
                        // deleteAccount uses for its body.
                        request(
                            "DELETE",
                            "${RuntimeConfig.backendBaseUrl}/v1/me",
                            payload,
                        )
                        DeleteAccountResult.deleted
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        DeleteAccountResult.failed()
                    }
                }
            }
        }

    /**
     * With no stored token there is nothing to sign out, so it returns true with no request. With
     * a token but no backend URL it returns false. After a failed request,
     * shouldCompleteLocalSignOutAfterFailure decides the result from the status, or from null for
     * non-HTTP errors; this method never clears the store itself.
     */
    suspend fun signOut(): Boolean =
        withContext(Dispatchers.IO) {
            if (AuthSessionStore.sessionToken.isNullOrBlank()) return@withContext true
            if (RuntimeConfig.backendBaseUrl.isBlank()) return@withContext false
            try {
                request("POST", "${RuntimeConfig.backendBaseUrl}/v1/auth/sign-out")
                true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                shouldCompleteLocalSignOutAfterFailure((error as? BackendHttpException)?.statusCode)
            }
        }

    /**
     * Fetches a rehearsal's feedback state, adding ?ended=1 when callEnded is true. Any exception,
     * including an invalid response, yields a RETRYING status with code backend_unavailable
     * instead of throwing.
     */
    suspend fun feedbackStatus(
        rehearsalId: String,
        callEnded: Boolean = false,
    ): RehearsalStatus =
        withContext(Dispatchers.IO) {
            try {
                val suffix = if (callEnded) "?ended=1" else ""
                // rehearsalId is URL-encoded because it forms a path segment.
                parseRehearsalStatus(request("GET", "${RuntimeConfig.backendBaseUrl}/v1/rehearsals/${rehearsalId.urlEncode()}$suffix"))
                    ?: error("Feedback response was invalid.")
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                RehearsalStatus(
                    rehearsalId = rehearsalId,
                    state = RehearsalStatusState.RETRYING,
                    errorCode = "backend_unavailable",
                    errorMessage = "We’re reconnecting to your debrief.",
                )
            }
        }

    /**
     * Returns true only when the retry request completes without throwing; a missing backend URL
     * or token returns false with no request.
     */
    suspend fun retryFeedback(rehearsalId: String): Boolean =
        withContext(Dispatchers.IO) {
            if (RuntimeConfig.backendBaseUrl.isBlank() || AuthSessionStore.sessionToken.isNullOrBlank()) {
                return@withContext false
            }
            try {
                request(
                    "POST",
                    "${RuntimeConfig.backendBaseUrl}/v1/rehearsals/${rehearsalId.urlEncode()}/retry-feedback",
                )
                true
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                false
            }
        }

    /**
     * Null covers a missing backend URL, a missing token and any failure;
     * parseUserProjectionResponse may also return null itself.
     */
    suspend fun projection(): UserProjection? =
        withContext(Dispatchers.IO) {
            if (RuntimeConfig.backendBaseUrl.isBlank() || AuthSessionStore.sessionToken.isNullOrBlank()) {
                return@withContext null
            }
            try {
                parseUserProjectionResponse(request("GET", "${RuntimeConfig.backendBaseUrl}/v1/me/projection"))
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            }
        }

    /**
     * Sends a re-auth body only when both identityToken and authorizationCode are non-blank, and
     * otherwise sends none. A 428 response becomes a reauth result for "google", which leads into
     * signInWithGoogle and then completeDeleteAccount.
     */
    suspend fun deleteAccount(reauth: ProviderReauth? = null): DeleteAccountResult =
        withContext(Dispatchers.IO) {
            if (RuntimeConfig.backendBaseUrl.isBlank() || AuthSessionStore.sessionToken.isNullOrBlank()) {
                return@withContext DeleteAccountResult.failed()
            }
            val body = when {
                // The !! below are reached only after both checks have passed, so neither value is
                // null there.
                reauth?.identityToken.isNullOrBlank() -> null
                reauth?.authorizationCode.isNullOrBlank() -> null
                else -> providerReauthDeleteBody(
                    identityToken = reauth!!.identityToken!!,
                    authorizationCode = reauth.authorizationCode!!,
                )
            }
            try {
                request(
                    "DELETE",
                    "${RuntimeConfig.backendBaseUrl}/v1/me",
                    body,
                )
                DeleteAccountResult.deleted
            } catch (error: BackendHttpException) {
                if (error.statusCode == 428) {
                    DeleteAccountResult.reauth(
                        provider = "google",
                        message = "Confirm with Google to finish deleting your account.",
                    )
                } else {
                    DeleteAccountResult.failed()
                }
            } catch (error: Exception) {
                // BackendHttpException is caught first, so cancellation is filtered out here,
                // inside the generic handler.
                if (error is CancellationException) throw error
                DeleteAccountResult.failed()
            }
        }

    /**
     * Sends the given method and body to /v1/me/scenarios with the stored token as bearer and a
     * 150-second timeout, and returns the raw response text. Failures become
     * CustomScenarioRequestException: 503 with no backend URL, 401 with a null token, and the
     * server status for HTTP errors. Other exceptions, including cancellation, propagate
     * unchanged.
     */
    suspend fun customScenariosRequest(method: String, body: String? = null): String =
        withContext(Dispatchers.IO) {
            if (RuntimeConfig.backendBaseUrl.isBlank()) throw CustomScenarioRequestException(503)
            val token = AuthSessionStore.sessionToken
                ?: throw CustomScenarioRequestException(401)
            try {
                request(
                    method = method,
                    url = "${RuntimeConfig.backendBaseUrl}/v1/me/scenarios",
                    body = body,
                    bearerToken = token,
                    timeoutMillis = 150_000,
                )
            } catch (error: BackendHttpException) {
                throw CustomScenarioRequestException(error.statusCode)
            }
        }
}
