package com.bravitor.app

import android.content.Context

/**
 * Keeps the signed-in session in the app's private preferences, written with the backend's own
 * JSON encoding.
 */
object SecureSessionStorage {
    private var context: Context? = null

    fun initialize(host: Any?) {
        // Like VoicePreferenceStorage, a host that is not a Context keeps the stored context.
        context = (host as? Context)?.applicationContext ?: context
    }

    private fun preferences() =
        checkNotNull(context) { "Session storage is not attached." }
            .getSharedPreferences("auth_session", Context.MODE_PRIVATE)

    /**
     * Returns null when no context is attached or nothing is stored, whereas save and clear throw
     * without a context.
     */
    fun load(): ServerSessionResponse? =
        context?.let { preferences().getString("session", null) }?.let(::parseServerSessionResponse)

    fun save(response: ServerSessionResponse) {
        val json = encodeJsonObject(
            mapOf(
                "user_id" to response.userId,
                "session_token" to response.sessionToken,
                "expires_at" to response.expiresAt,
                "is_new_user" to response.isNewUser,
            ),
        )
        // commit writes synchronously and returns false on failure, so a session that did not
        // reach storage throws here.
        check(preferences().edit().putString("session", json).commit()) { "The session could not be stored." }
    }

    fun clear() {
        check(preferences().edit().remove("session").commit()) { "The session could not be removed." }
    }
}
