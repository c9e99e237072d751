package com.bravitor.app

import androidx.compose.ui.graphics.Color

fun parseConversationCatalog(json: String): List<Scenario> {
    val root = CatalogJsonReader(json).read()
    // Accepts either a top-level array or an object holding a "conversations" array.
    val items = when (root) {
        is CatalogJsonValue.ArrayValue -> root
        is CatalogJsonValue.ObjectValue -> root.values["conversations"]
        else -> null
    } as? CatalogJsonValue.ArrayValue ?: return emptyList()
    // Entries that are not objects or lack required fields are dropped silently, so one bad entry
    // never empties the catalog.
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
    // These seven fields have no fallback; a missing or blank one rejects the whole scenario.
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
        pattern = string("pattern"),
        icon = string("icon"),
        published = boolean("published") ?: true,
        sortOrder = number("sortOrder") ?: 1_000,
        agentOpeningPrompt = string("agentOpeningPrompt"),
        voiceContext = string("voiceContext"),
        counterpartStance = string("counterpartStance"),
        conversationStyle = string("conversationStyle"),
        emotionArc = strings("emotionArc"),
        emotionPlaybook = string("emotionPlaybook"),
        liveHints = strings("liveHints"),
        practiceAim = string("practiceAim"),
        userStarter = string("userStarter"),
        focusSignal = string("focusSignal"),
        safetyFallback = string("safetyFallback"),
        cueRules = cueRules(),
        custom = boolean("custom") ?: false,
        counterpartObjective = string("counterpartObjective"),
        expiresAtMillis = values["expiresAtMillis"].number()?.toLong() ?: 0L,
    )
}

/**
 * Matching ignores case, and unknown or empty names use the default accent.
 */
private fun accentFor(value: String): Color {
    return when (value.lowercase()) {
        "warm" -> SteadyColors.warm
        "rust" -> SteadyColors.rust
        "amber" -> SteadyColors.amber
        "deep" -> SteadyColors.accentDeep
        else -> SteadyColors.accent
    }
}

private fun CatalogJsonValue.ObjectValue.string(key: String): String = values[key].string().orEmpty()
private fun CatalogJsonValue.ObjectValue.boolean(key: String): Boolean? = values[key].boolean()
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
 * Non-string array elements are skipped, so ["a", 3, "b"] gives ["a", "b"].
 */
private fun CatalogJsonValue?.strings(): List<String> =
    (this as? CatalogJsonValue.ArrayValue)
        ?.values
        ?.mapNotNull { it.string() }
        .orEmpty()
