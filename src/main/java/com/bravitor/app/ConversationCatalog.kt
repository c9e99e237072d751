package com.bravitor.app

import com.bravitor.app.resources.Res
import java.util.concurrent.CancellationException
import kotlin.comparisons.compareBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Scenario list: bundled copy first, then optional [endpoint] merge. */
object ConversationCatalog {
    private var cachedScenarios: List<Scenario>? = null

    val endpoint: String
        get() = RuntimeConfig.backendBaseUrl.trimEnd('/').takeIf { it.isNotBlank() }?.let { "$it/v1/catalog" }.orEmpty()

    suspend fun load(): List<Scenario> {
        // A cached list is returned as is, so the server is asked at most once per process after a
        // successful load.
        cachedScenarios?.let { return it }

        val bundled = withContext(Dispatchers.Default) {
            val bundledScenarios = runCatching {
                Res.readBytes("files/conversations.json").decodeToString()
            }.getOrNull()
                ?.let { runCatching { parseConversationCatalog(it) }.getOrElse { emptyList() } }
                .orEmpty()
            merge(emptyList(), bundledScenarios)
        }
        val raw = withTimeoutOrNull(1800) {
            if (endpoint.isBlank()) return@withTimeoutOrNull null
            try {
                ConversationCatalogTransport.fetcher(endpoint)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        }

        if (raw.isNullOrBlank()) {
            cachedScenarios = bundled
            return bundled
        }

        val merged = withContext(Dispatchers.Default) {
            val remoteScenarios = runCatching { parseConversationCatalog(raw) }
                .getOrElse { emptyList() }
            // A remote list that parses but leaves nothing after filtering falls back to the
            // bundled copy, so the catalog is never emptied by the server.
            merge(emptyList(), remoteScenarios).ifEmpty { bundled }
        }
        cachedScenarios = merged
        return merged
    }

    fun merge(base: List<Scenario>, remote: List<Scenario>): List<Scenario> {
        val latestById = (base + remote)
            .filter { it.published && it.id.isNotBlank() && it.title.isNotBlank() }
            .groupBy { it.id }
            .map { (_, scenarios) -> scenarios.last() }
        // Ties on sortOrder fall to category, then title, for example two entries with sortOrder 1
        // order by category first.
        return latestById.sortedWith(compareBy<Scenario> { it.sortOrder }.thenBy { it.category }.thenBy { it.title })
    }
}
