/*
 * Extension functions that give a voice rehearsal agent its text for a Scenario. Most of them
 * return the scenario's own field when it is non-blank or non-empty, and a built-in default
 * otherwise. Some defaults reuse others: userStarter and focusSignal take the first live hint, and
 * the default cue rules embed focusSignal and safetyFallback. Two String extensions clean agent
 * output. One strips tags and trailing thoughts, and the other empties a reply that reads like
 * scene analysis.
 */
package com.bravitor.app

/**
 * The tag ends at the first closing bracket, so a nested bracket leaves a stray remainder.
 */
private val voiceBracketTagRegex = Regex("""\[[^]]+\]\s*""")
/**
 * A tag with no closing angle bracket is matched only when it runs to the end of the whole text,
 * because the class stops at a newline.
 */
private val voiceMarkupTagRegex = Regex("""</?[A-Za-z][^>\n]*(?:>|$)""")
/**
 * From a whole word "thought" followed by a line break or the end of the text, everything to the
 * end is dropped.
 */
private val voiceThoughtsRegex = Regex("""(?i)\bthought\s*(?:\r?\n|$)[\s\S]*$""")
/**
 * These clean up fragments left at the end once the earlier passes have run, such as a lone "</"
 * or "[".
 */
private val voiceTrailingMarkupRegex = Regex("""\s*</?\s*$""")
private val voiceTrailingBracketRegex = Regex("""\[\s*$""")

/**
 * With stored counterpart "Sam" and name "Alex", "Sam asks {{counterpart}}" becomes "Alex asks
 * Alex", while "Samuel" stays unchanged.
 */
fun Scenario.personalize(text: String, counterpartName: String): String {
    val withName = text.replace("{{counterpart}}", counterpartName)
    // With no stored name, or the same name, only the placeholder swap is needed.
    if (counterpart.isBlank() || counterpart.equals(counterpartName, ignoreCase = true)) return withName
    // The name is escaped so its characters match literally rather than as pattern syntax, and
    // only where it stands as a whole word, so words that contain it stay as they are.
    return Regex("""(?<!\w)${Regex.escape(counterpart)}(?!\w)""", RegexOption.IGNORE_CASE).replace(withName, counterpartName)
}
fun Scenario.personalize(text: String, counterpartProfile: CounterpartProfile): String =
    personalize(text, counterpartProfile.name)

// ── Voice agent helpers ───────────────────────────────────────────────────────

fun Scenario.voiceOpeningPrompt(): String =
    agentOpeningPrompt.ifBlank { "Hey, I heard you wanted to talk to me about something. What’s going on?" }

/** Line the user starts with; falls back to the first live hint. */
fun Scenario.userStarter(): String =
    userStarterText.ifBlank {
        liveHints().firstOrNull() ?: "Name what happened, its impact, and the next decision you need."
    }

fun Scenario.focusSignal(): String =
    focusSignalText.ifBlank { liveHints().firstOrNull() ?: practiceAim() }

fun Scenario.safetyFallback(): String =
    safetyFallbackText.ifBlank { "If the exchange becomes unsafe or abusive, pause, set a clear boundary, and end the rehearsal if needed." }

/**
 * The defaults apply only when cueRules is empty, and each default id is prefixed with the
 * scenario id.
 */
fun Scenario.guidanceCues(): List<ScenarioCueRule> = cueRules.ifEmpty {
    listOf(
        ScenarioCueRule(
            id = "$id-opening-focus",
            trigger = "after_opening",
            message = "Name the moment and what it broke before explaining what you meant. Focus: ${focusSignal()}",
        ),
        ScenarioCueRule(
            id = "$id-resistance",
            trigger = "resistance",
            message = "The counterpart is under pressure. Ask one concrete question tied to the next decision; do not add a new promise.",
        ),
        ScenarioCueRule(
            id = "$id-stalled",
            trigger = "user_stall",
            message = "If you are stuck, return to one observable impact and offer one safe next step.",
        ),
        ScenarioCueRule(
            id = "$id-agreement",
            trigger = "agreement",
            message = "Before you close, say exactly who does what by when.",
        ),
        ScenarioCueRule(
            id = "$id-safety",
            trigger = "safety",
            message = safetyFallback(),
        ),
    )
}

/**
 * Two cues give "after_opening: msg1 || resistance: msg2".
 */
fun Scenario.guidanceCueText(): String =
    guidanceCues().joinToString(" || ") { cue -> "${cue.trigger}: ${cue.message}" }

/**
 * Order matters: the trailing-fragment passes only see the end left after tags and thoughts are
 * removed, and trim runs last.
 */
fun String.withoutVoiceTags(): String {
    return this
        .replace(voiceBracketTagRegex, "")
        .replace(voiceMarkupTagRegex, "")
        .replace(voiceThoughtsRegex, "")
        .replace(voiceTrailingMarkupRegex, "")
        .replace(voiceTrailingBracketRegex, "")
        .trim()
}

fun String.stripSceneAnalysisIfNeeded(): String {
    // Lowercasing makes the lowercase patterns match in any case.
    val lowered = lowercase()
    val leakPatterns = listOf(
        "this response ",
        "the user is trying",
        "the user is suggesting",
        "the user's deflection",
        "the emotion remains",
        "the emotion stays",
        "the scene ",
        "the scenario ",
        "my character",
        "my role is",
        "as an ai",
        "pushback level",
        "voice_tone",
        "scene state",
        "this turn ",
        "the intensity is ",
        "the phase is ",
    )
    // Each pattern counts once, however often it occurs. One hit keeps the reply, and two distinct
    // hits blank it entirely.
    return if (leakPatterns.count { pattern -> lowered.contains(pattern) } >= 2) "" else this
}

fun Scenario.practiceAim(): String =
    practiceAimText.ifBlank { "Explain the safe scope, credible date, and next step for the conversation." }

fun Scenario.counterpartStance(): String =
    counterpartStanceText.ifBlank { "counterpart with a defined professional role; direct, adaptive, and never abusive" }

fun Scenario.defaultConversationStyle(): String =
    conversationStyleText.ifBlank { "realistic, direct, adaptive, and professional" }

/** Emotion arc the agent moves through during the conversation. */
fun Scenario.emotionArc(): List<String> {
    val provided = emotionArcValues.filter { it.isNotBlank() }
    if (provided.isNotEmpty()) {
        // ["CALM", "ANGRY"] gets a pad of 3, giving CALM, ANGRY, ANGRY, ANGRY, ANGRY. Lists longer
        // than five are returned whole.
        val pad = (5 - provided.size).coerceAtLeast(0)
        return provided + List(pad) { provided.last() }
    }
    return listOf("FRUSTRATED", "ANGRY", "GUARDED", "CURIOUS", "RECEPTIVE")
}

/** How the agent escalates and de-escalates — the performance the arc describes. */
fun Scenario.emotionPlaybook(): String =
    emotionPlaybookText.ifBlank {
        "Start at the configured emotion. If the user dodges, react like a person: push back once in plain words, name what this breaks, and ask one concrete question. If the user owns the impact and brings a real plan, ease off, get curious, then receptive. Never threaten, insult, or become abusive. Do not accept the first offer: push back at least once, and only ease off after a specific commitment with a name and a date."
    }

fun Scenario.voiceContext(): String =
    voiceContextText.ifBlank { "You need to name the risk, offer one safe option, and agree the next owner and date." }

fun Scenario.liveHints(): List<String> = liveHintValues.ifEmpty {
    listOf(
        "Start with the outcome you can realistically protect.",
        "Make the trade-off visible instead of apologising for it.",
        "Offer a smaller version or a more honest date.",
        "Ask which outcome matters most if both cannot move.",
    )
}

fun Scenario.liveHint(step: Int): String {
    val hints = liveHints()
    // liveHints is never empty, so the range is valid. With four hints, step -1 gives index 0 and
    // step 9 gives index 3.
    return hints[step.coerceIn(0, hints.lastIndex)]
}
