/*
 * Loads the conversation scenario list from a bundled JSON file, then tries a remote catalog
 * within a time limit, merges the two and caches the result for later calls. Parsing turns the
 * tree from CatalogJsonReader into Scenario objects, dropping entries that lack required text and
 * filling defaults for optional fields. merge drops unpublished or untitled entries, keeps the
 * last entry for each id so remote entries replace bundled ones, and sorts the result.
 */
package com.bravitor.app

import androidx.compose.ui.graphics.Color
import com.bravitor.app.resources.Res
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Scenario list: bundled copy first, then optional [endpoint] merge. */
object ConversationCatalog {
    /**
     * Set only at the end of load, so after the first completed load every later call returns it
     * without reading the file or the network.
     */
    private var cachedScenarios: List<Scenario>? = null

    /**
     * Empty when backendBaseUrl is blank; otherwise trailing slashes are trimmed before the path
     * is appended, so "base/" becomes "base/v1/catalog".
     */
    val endpoint: String
        get() = RuntimeConfig.backendBaseUrl.trimEnd('/').takeIf { it.isNotBlank() }?.let { "$it/v1/catalog" }.orEmpty()

    suspend fun load(): List<Scenario> {
        cachedScenarios?.let { return it }

        val bundled = withContext(Dispatchers.Default) {
            // A missing file or a parse failure yields an empty list instead of an exception, and
            // merging onto an empty base still filters and sorts the bundled entries.
            val bundledScenarios = runCatching {
                Res.readBytes("files/conversations.json").decodeToString()
            }.getOrNull()
                ?.let { runCatching { parseConversationCatalog(it) }.getOrElse { emptyList() } }
                .orEmpty()
            merge(emptyList(), bundledScenarios)
        }
        // The fetch gets 1800 ms; on timeout the result is null and the bundled list is used.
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

        // A blank or missing response still fills the cache, so later calls do not retry the
        // network.
        if (raw.isNullOrBlank()) {
            cachedScenarios = bundled
            return bundled
        }

        val merged = withContext(Dispatchers.Default) {
            val remoteScenarios = runCatching { parseConversationCatalog(raw) }
                .getOrElse { emptyList() }
            // Remote entries come second, so an entry with the same id replaces the bundled one.
            merge(bundled, remoteScenarios).ifEmpty { bundled }
        }
        cachedScenarios = merged
        return merged
    }

    fun merge(base: List<Scenario>, remote: List<Scenario>): List<Scenario> {
        // groupBy keeps first-seen order and last() picks the latest duplicate, so bundled "a"
        // followed by remote "a" keeps the remote one.
        val latestById = (base + remote)
            .filter { it.published && it.id.isNotBlank() && it.title.isNotBlank() }
            .groupBy { it.id }
            .map { (_, scenarios) -> scenarios.last() }
        // Ties on sortOrder are broken by category, then title; entries without sortOrder default
        // to 1000 and sort after lower values.
        return latestById.sortedWith(compareBy<Scenario> { it.sortOrder }.thenBy { it.category }.thenBy { it.title })
    }
}

fun parseConversationCatalog(json: String): List<Scenario> {
    val root = CatalogJsonReader(json).read()
    // Accepts either a top-level array or an object holding a "conversations" array.
    val items = when (root) {
        is CatalogJsonValue.ArrayValue -> root
        is CatalogJsonValue.ObjectValue -> root.values["conversations"]
        else -> null
    } as? CatalogJsonValue.ArrayValue ?: return emptyList()
    // Array items that are not objects are skipped, and objects rejected by toScenario are
    // dropped.
    return items.values.mapNotNull { (it as? CatalogJsonValue.ObjectValue)?.toScenario() }
}

private fun CatalogJsonValue.ObjectValue.toScenario(): Scenario? {
    val id = string("id")
    val title = string("title")
    val summary = string("summary")
    val context = string("context")
    val counterpart = string("counterpart")
    val role = string("role")
    val openingLine = string("openingLine")
    // All seven texts are required; a missing or non-string value reads as empty and rejects the
    // entry.
    if (
        id.isNullOrBlank() ||
        title.isNullOrBlank() ||
        summary.isNullOrBlank() ||
        context.isNullOrBlank() ||
        counterpart.isNullOrBlank() ||
        role.isNullOrBlank() ||
        openingLine.isNullOrBlank()
    ) return null

    return Scenario(
        id = id,
        eyebrow = string("eyebrow").ifBlank { string("category").uppercase() },
        title = title,
        summary = summary,
        context = context,
        counterpart = counterpart,
        role = role,
        duration = string("duration").ifBlank { "5 min" },
        difficulty = string("difficulty").ifBlank { "Stretch" },
        openingLine = openingLine,
        emotion = string("emotion").ifBlank { "GUARDED" },
        accent = accentFor(string("accent")),
        category = string("category").ifBlank { "Other" },
        patternLabel = string("pattern"),
        icon = string("icon"),
        published = boolean("published") ?: true,
        sortOrder = number("sortOrder") ?: 1_000,
        agentOpeningPrompt = string("agentOpeningPrompt"),
        voiceContextText = string("voiceContext"),
        counterpartStanceText = string("counterpartStance"),
        conversationStyleText = string("conversationStyle"),
        emotionArcValues = strings("emotionArc"),
        emotionPlaybookText = string("emotionPlaybook"),
        liveHintValues = strings("liveHints"),
        practiceAimText = string("practiceAim"),
        userStarterText = string("userStarter"),
        focusSignalText = string("focusSignal"),
        safetyFallbackText = string("safetyFallback"),
        cueRules = cueRules(),
        isCustom = boolean("custom") ?: false,
        counterpartObjectiveText = string("counterpartObjective"),
        expiresAtMillis = values["expiresAtMillis"].number()?.toLong() ?: 0L,
    )
}

private fun accentFor(value: String): Color {
    // Matching ignores case, and any unknown or empty value gets the default accent.
    return when (value.lowercase()) {
        "warm" -> SteadyColors.Warm
        "rust" -> SteadyColors.Rust
        "amber" -> SteadyColors.Amber
        "deep" -> SteadyColors.AccentDeep
        else -> SteadyColors.Accent
    }
}

private fun CatalogJsonValue.ObjectValue.string(key: String): String = values[key].string().orEmpty()
private fun CatalogJsonValue.ObjectValue.boolean(key: String): Boolean? = values[key].boolean()
/**
 * Truncates toward zero, so 2.9 becomes 2.
 */
private fun CatalogJsonValue.ObjectValue.number(key: String): Int? = values[key].number()?.toInt()
private fun CatalogJsonValue.ObjectValue.strings(key: String): List<String> =
    values[key].strings()
private fun CatalogJsonValue.ObjectValue.cueRules(): List<ScenarioCueRule> =
    (values["cueRules"] as? CatalogJsonValue.ArrayValue)
        ?.values
        ?.mapNotNull { item ->
            val json = item as? CatalogJsonValue.ObjectValue ?: return@mapNotNull null
            val id = json.string("id")
            val trigger = json.string("trigger")
            val message = json.string("message")
            if (id.isBlank() || trigger.isBlank() || message.isBlank()) return@mapNotNull null
            ScenarioCueRule(
                id = id,
                trigger = trigger,
                message = message,
                keywords = json.strings("keywords"),
                once = json.values["once"].boolean().takeIf { json.values.containsKey("once") } ?: true,
            )
        }
        .orEmpty()

private fun CatalogJsonValue?.string(): String? = (this as? CatalogJsonValue.StringValue)?.value
private fun CatalogJsonValue?.boolean(): Boolean? = (this as? CatalogJsonValue.BooleanValue)?.value
private fun CatalogJsonValue?.number(): Double? = (this as? CatalogJsonValue.NumberValue)?.value
/**
 * Non-string elements are skipped, and a value that is not an array gives an empty list.
 */
private fun CatalogJsonValue?.strings(): List<String> =
    (this as? CatalogJsonValue.ArrayValue)
        ?.values
        ?.mapNotNull { it.string() }
        .orEmpty()
