/*
 * Flattens a Scenario, a counterpart profile and a conversation style into the string map sent to
 * the voice agent. Most text passes through personalize with the chosen profile, so counterpart
 * details are worked into the scenario wording before sending. Custom scenarios get a generated
 * role-play instruction as their context, while built-in ones send their own context text.
 * conversationPacing derives the timing sentence from the scenario's displayed duration.
 */
package com.bravitor.app

/**
 * With no profile given, the first entry of CounterpartProfiles.all is used; a blank userName
 * becomes "there", a blank patternLabel falls back to category, and max_turns is always "8".
 */
fun Scenario.toElevenLabsVariables(
    userName: String,
    counterpartProfile: CounterpartProfile = CounterpartProfiles.all.first(),
    conversationStyle: String = defaultConversationStyle(),
): Map<String, String> = mapOf(
    "user_name" to userName.ifBlank { "there" },
    "scenario_id" to id,
    "scenario_title" to personalize(title.replace("\n", " "), counterpartProfile),
    "scenario_context" to if (isCustom) {
        "You are ${counterpartProfile.name}, the $role. Play only this person; the learner is the other speaker. " +
            "Facts: ${personalize(voiceContext(), counterpartProfile)}"
    } else personalize(context, counterpartProfile),
    "opening_prompt" to personalize(voiceOpeningPrompt(), counterpartProfile),
    "user_starter" to personalize(userStarter(), counterpartProfile),
    "context_anchor" to personalize(voiceContext(), counterpartProfile),
    "coaching_hints" to liveHints().joinToString(" | ") { personalize(it, counterpartProfile) },
    "focus_signal" to personalize(focusSignal(), counterpartProfile),
    "pattern_label" to patternLabel.ifBlank { category },
    "safety_fallback" to safetyFallback(),
    "guidance_cues" to guidanceCueText(),
    "counterpart_profile_id" to counterpartProfile.id,
    "counterpart_name" to counterpartProfile.name,
    "counterpart_presentation" to counterpartProfile.presentation,
    "counterpart_age_range" to counterpartProfile.ageRange,
    "counterpart_voice_id" to counterpartProfile.voiceId,
    "counterpart_voice_label" to counterpartProfile.voiceLabel,
    "counterpart_temperament" to counterpartProfile.temperament,
    "counterpart_pushback_level" to counterpartProfile.pushbackLevel,
    "counterpart_speech_style" to counterpartProfile.speechStyle,
    "counterpart_profile_summary" to counterpartProfile.profileSummary,
    "counterpart_role" to role,
    "counterpart_stance" to "${counterpartProfile.temperament}; ${personalize(counterpartStance(), counterpartProfile)}",
    // Some scenario emotions are renamed to the names the agent expects.
    "counterpart_emotion" to when (emotion) {
        "IMPATIENT" -> "FRUSTRATED"
        "PRESSING" -> "ANGRY"
        "DEFENSIVE" -> "GUARDED"
        else -> emotion
    },
    "emotion_arc" to emotionArc().joinToString(" -> "),
    "emotion_playbook" to personalize(emotionPlaybook(), counterpartProfile),
    "conversation_style" to personalize(conversationStyle, counterpartProfile),
    "voice_tone" to VoicePreferences.tone.wireValue,
    "practice_objective" to personalize(
        counterpartObjectiveText.ifBlank { practiceAim() },
        counterpartProfile,
    ),
    "conversation_pacing" to conversationPacing(),
    "max_turns" to "8",
)

fun Scenario.conversationPacing(): String {
    // A duration of "5 min" gives the estimate "5", and a blank duration gives "3–4"; text without
    // the suffix is only trimmed.
    val estimate = duration.removeSuffix(" min").trim().ifBlank { "3–4" }
    return "Aim for $estimate minutes and 4–8 meaningful agent turns; close after a clear next step, stay within the displayed estimate, and never exceed 5 minutes."
}
