package com.bravitor.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

internal const val microphoneRequestCode = 7412

fun currentTimeMillis(): Long = System.currentTimeMillis()

/**
 * The 12 second connect timeout is fixed, and timeoutMillis applies only to reads. The session
 * token is sent unless the caller passes another bearer token or null.
 */
internal fun request(
    method: String,
    url: String,
    body: String? = null,
    bearerToken: String? = AuthSessionStore.sessionToken,
    timeoutMillis: Int = 20_000,
): String {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        connectTimeout = 12_000
        readTimeout = timeoutMillis
        setRequestProperty("Accept", "application/json")
        // A blank token counts as none, so no Authorization header is sent for it.
        bearerToken?.takeIf { it.isNotBlank() }?.let {
            setRequestProperty("Authorization", "Bearer $it")
        }
        if (body != null) {
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
    }
    return try {
        body?.let { payload ->
            connection.outputStream.use { output -> output.write(payload.toByteArray(Charsets.UTF_8)) }
        }
        val code = connection.responseCode
        // The body is read before a non-2xx status throws, but its text is dropped and only the
        // code reaches BackendHttpException. A null errorStream reads as empty.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // Only a 401 for the token that is still the current session ends it; a caller passing its
        // own or a null token, or a session replaced meanwhile, leaves the current one alone.
        if (code == 401 && bearerToken != null && bearerToken == AuthSessionStore.sessionToken) {
            // The backend no longer accepts this session, so it ends for the whole app.
            AuthSessionStore.clear()
            SessionInvalidationEvents.invalidate()
        }
        // This runs after the 401 handling, so the session is cleared before the caller sees the
        // exception.
        if (code !in 200..299) throw BackendHttpException(code)
        text
    } finally {
        // The connection is disconnected on every path, including when writing or reading throws.
        connection.disconnect()
    }
}

/**
 * Uses form encoding, so a space becomes "+" rather than "%20".
 */
internal fun String.urlEncode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
