/*
 * Checks the sign-in rules on the plain JVM. It covers how session and auth-method responses are
 * parsed, which HTTP statuses end a stored session or complete a local sign-out, and two sign-in
 * flows driven through Compose state holders instead of a screen. Those flow tests pass a router
 * lambda that throws, so any navigation fails the test, and afterwards read the busy, message and
 * notice states the flow wrote. The last test starts a local backend process and switches
 * RuntimeConfig.backendBaseUrl between a closed port and that process, resetting it in finally.
 */
package com.bravitor.app

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The sign-in rules, on the plain JVM (no Android, so no session storage either). */
class AuthRulesTest {
    @Test
    fun sessionResponsesNeedEveryFieldAndCountAsReturningUsersByDefault() {
        val fields = """"user_id":"u","session_token":"t","expires_at":"2030-01-01T00:00:00Z""""
        // A non-boolean is_new_user still yields a response with isNewUser false, so a malformed
        // flag counts as a returning user instead of rejecting the session.
        assertEquals(ServerSessionResponse("u", "t", "2030-01-01T00:00:00Z", false), parseServerSessionResponse("{$fields,\"is_new_user\":\"yes\"}"))
        assertTrue(parseServerSessionResponse("{$fields,\"is_new_user\":true}")!!.isNewUser)
        // Each of the next three inputs must give null: a token of a single space, so blank counts
        // as missing; a user_id given as the number 7 instead of a string; and a valid object
        // wrapped in an array.
        assertNull(parseServerSessionResponse(fields.replace("\"t\"", "\" \"").let { "{$it}" }))
        assertNull(parseServerSessionResponse(fields.replace("\"u\"", "7").let { "{$it}" }))
        assertNull(parseServerSessionResponse("[{$fields}]"))
    }

    @Test
    fun authMethodsNeedAppleAndAnonymousAnswersButNotGoogle() {
        // The Google flag may be absent and then reads as false, while apple_sign_in and
        // anonymous_sign_in must both be present booleans under auth_methods, not at the top
        // level.
        assertEquals(
            AuthMethods(appleSignIn = true, googleSignIn = false, anonymousSession = false),
            parseAuthMethods("""{"auth_methods":{"apple_sign_in":true,"anonymous_sign_in":false}}"""),
        )
        assertNull(parseAuthMethods("""{"auth_methods":{"google_sign_in":true,"anonymous_sign_in":true}}"""))
        assertNull(parseAuthMethods("""{"auth_methods":{"apple_sign_in":false,"anonymous_sign_in":"yes"}}"""))
        assertNull(parseAuthMethods("""{"apple_sign_in":true,"anonymous_sign_in":true}"""))
    }

    @Test
    fun onlyDefiniteRefusalsEndASessionOrCountAsSignedOut() {
        // Only 400, 401, 403 and 404 clear the stored session; no response, redirects, timeouts,
        // conflicts, rate limits and server errors keep it.
        listOf(400, 401, 403, 404).forEach { assertTrue("$it", shouldClearSessionAfterRestoreFailure(it)) }
        listOf(null, 302, 408, 409, 425, 429, 500, 503).forEach { assertFalse("$it", shouldClearSessionAfterRestoreFailure(it)) }
        // Local sign-out completes after a failure only on 401, so 403 clears a session on restore
        // but not here.
        assertTrue(shouldCompleteLocalSignOutAfterFailure(401))
        listOf(null, 403, 500).forEach { assertFalse("$it", shouldCompleteLocalSignOutAfterFailure(it)) }
    }

    @Test
    fun appleOnAndroidShowsItsMessageAndDoesNotMoveOn() = runBlocking {
        val busy = mutableStateOf(false)
        val message = mutableStateOf<String?>(null)
        val notice = mutableStateOf<String?>("Your Steady account has been deleted.")
        // The set notice must survive while the message is written and busy is reset.
        signInAndRoute({ error("routed to $it") }, busy, message, notice)
        assertEquals("Sign in with Apple is available in the iOS app.", message.value)
        assertFalse(busy.value)
        assertEquals("Your Steady account has been deleted.", notice.value)
    }

    @Test
    fun anonymousSignInTellsAStorageFailureFromAnUnreachableService() = runBlocking {
        val message = mutableStateOf<String?>(null)
        val signIn = suspend { continueWithSession({ error("routed to $it") }, mutableStateOf(false), message, mutableStateOf(null)) }
        // The stand-in issues a session, but this JVM has no device storage to keep it in.
        val standIn = ProcessBuilder("python3", "stubs/backend/server.py", "--port", "0")
            .directory(File(System.getProperty("user.dir"))).start()
        try {
            // ServerSocket(0) picks a free port and use closes it at once, so nothing listens
            // there and the unreachable-service message must follow.
            RuntimeConfig.backendBaseUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
            signIn()
            assertEquals("We couldn’t reach the account service. Check the connection and try again.", message.value)
            // The server prints its address as its first output line; readLine blocks until the
            // process is ready.
            RuntimeConfig.backendBaseUrl = standIn.inputStream.bufferedReader().readLine().removePrefix("listening on ")
            signIn()
            assertEquals("Sign-in succeeded, but this device couldn’t store your session. Please try again.", message.value)
            // The backend answered, but with no device storage the token stays null, which the
            // flow reports as a storage failure.
            assertNull(AuthSessionStore.sessionToken)
        } finally {
            // Reset in finally so a failed assertion leaves no later test pointed at this port or
            // process.
            RuntimeConfig.backendBaseUrl = ""
            standIn.destroy()
        }
    }
}
