/*
 * Installs an Android HTTP GET fetcher into the shared catalog transport, replacing its
 * null-returning default; each fetch runs on the IO dispatcher and yields the response body or
 * null.
 */
package com.bravitor.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun installNativeConversationCatalogTransport() {
    ConversationCatalogTransport.fetcher = {
        fetchRemoteText(it)
    }
}

internal suspend fun fetchRemoteText(url: String): String? = withContext(Dispatchers.IO) {
    // Bad URLs, timeouts and IO errors all become null.
    runCatching {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 1_200
            connection.readTimeout = 1_200
            connection.requestMethod = "GET"
            // A non-2xx status returns null without reading the body.
            if (connection.responseCode !in 200..299) return@runCatching null
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }.getOrNull()
}
