/*
 * Holds one practice scenario as a record of read-only properties: the twelve leading fields must
 * be given, while the other twenty have defaults, so callers can pass only what they know.
 */
package com.bravitor.app

import androidx.compose.ui.graphics.Color

/**
 * As a data class, equality, hashCode and copy use every constructor property, including accent
 * and the lists, so two scenarios sharing an id but differing in any text are unequal.
 */
data class Scenario(
    val id: String,
    val eyebrow: String,
    val title: String,
    val summary: String,
    val context: String,
    val counterpart: String,
    val role: String,
    val duration: String,
    val difficulty: String,
    val openingLine: String,
    val emotion: String,
    val accent: Color,
    val category: String = "Other",
    val patternLabel: String = "",
    val icon: String = "",
    val published: Boolean = true,
    val sortOrder: Int = 1000,
    val agentOpeningPrompt: String = "",
    val voiceContextText: String = "",
    val counterpartStanceText: String = "",
    val conversationStyleText: String = "",
    val emotionArcValues: List<String> = emptyList(),
    val emotionPlaybookText: String = "",
    val liveHintValues: List<String> = emptyList(),
    val practiceAimText: String = "",
    val userStarterText: String = "",
    val focusSignalText: String = "",
    val safetyFallbackText: String = "",
    val cueRules: List<ScenarioCueRule> = emptyList(),
    val isCustom: Boolean = false,
    val counterpartObjectiveText: String = "",
    val expiresAtMillis: Long = 0L
)
