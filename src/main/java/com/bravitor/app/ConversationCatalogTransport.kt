package com.bravitor.app

/**
 * Shared mutable hook; the Android install function replaces fetcher, and until then every fetch
 * returns null.
 */
object ConversationCatalogTransport {
    // Fetches nothing until a platform transport is installed.
    var fetcher: suspend (url: String) -> String? = { null }
}
