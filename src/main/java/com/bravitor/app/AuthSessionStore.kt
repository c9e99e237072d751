/*
 * Keeps the current server session in memory, mirrored to SecureSessionStorage. attachHost
 * initializes storage and loads any saved session when memory is empty. setSession saves before
 * updating memory, and clear empties memory before wiping storage. persistenceFailed marks a
 * failed save and resets on a successful save or on beginSignInAttempt.
 */
package com.bravitor.app

import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant

object AuthSessionStore {
    @Volatile
    private var session: ServerSessionResponse? = null
    @Volatile
    var persistenceFailed: Boolean = false
        private set

    fun attachHost(host: Any?) {
        SecureSessionStorage.initialize(host)
        if (session == null) {
            val loaded = try {
                Result.success(SecureSessionStorage.load())
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                Result.failure(exception)
            }
            loaded.onFailure { println("Secure session read failed: ${it.message}") }
            // A failed read leaves the session null rather than throwing, so startup proceeds
            // signed out.
            session = loaded.getOrNull()
        }
    }

    fun beginSignInAttempt() {
        persistenceFailed = false
    }

    val sessionToken: String?
        get() = session?.takeIf(::isUsable)?.sessionToken

    fun setSession(response: ServerSessionResponse) {
        try {
            SecureSessionStorage.save(response)
        } catch (exception: Exception) {
            persistenceFailed = true
            // Memory keeps the previous session when saving fails, because the assignment below is
            // skipped.
            throw SessionPersistenceException(exception)
        }
        persistenceFailed = false
        session = response
    }

    fun clear(): Boolean {
        session = null
        return try {
            SecureSessionStorage.clear()
            true
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            false
        }
    }

    private fun isUsable(value: ServerSessionResponse): Boolean {
        if (value.sessionToken.isBlank() || value.expiresAt.isBlank()) return false
        val expiresAt = runCatching { Instant.parse(value.expiresAt) }
            .getOrNull() ?: return false
        // The token counts as expired 30 seconds early, so an expiresAt 20 seconds from now makes
        // sessionToken return null.
        return expiresAt > Clock.System.now() + Duration.parse("30s")
    }
}
