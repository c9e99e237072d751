/*
 * Keeps a fixed catalogue of six counterpart profiles and picks one for a scenario by matching
 * keywords in the scenario's role. choose asks candidatesFor for the allowed profiles.
 * candidatesFor maps the lowercased role to one of four id groups and filters the catalogue by it,
 * falling back to the whole catalogue when no keyword matches. choose then draws one at random.
 * describe gives a one-line summary per known id, keyed on the same id strings the groups use, so
 * renaming an id means updating the catalogue, the groups and describe together.
 */
package com.bravitor.app

import kotlin.random.Random

object CounterpartProfiles {

    /**
     * Catalogue order matters: candidate lists are filtered from this list, so they come out in
     * this order whatever the order of ids in a group. Each id should be unique and match the
     * strings used by the groups below and by describe.
     */
    val all = listOf(
        CounterpartProfile(
            id = "maya-warm-direct",
            name = "Maya",
            presentation = "Woman",
            ageRange = "early 30s",
            voiceId = "EXAVITQu4vr4xnSDxMaL",
            voiceLabel = "warm, clear",
            temperament = "warm but direct",
            pushbackLevel = "measured",
            speechStyle = "Warm and quick, but never rambling. Short friendly openers that flip straight to the point: 'Okay, but that's not an answer.' Finishes her thought in one breath, then one short question. Warmth with a spine — agreeable surface, immovable ask underneath.",
            profileSummary = "A peer friend who likes you and still won't let the thing slide. Because she likes you she doesn't dodge — she names the problem plainly and keeps coming back to it while smiling. Dodging doesn't cool her down; it makes her more direct. She helps you only after you've owned the impact, never before."
        ),
        CounterpartProfile(
            id = "daniel-skeptical-precise",
            name = "Daniel",
            presentation = "Man",
            ageRange = "late 40s",
            voiceId = "pNInz6obpgDQGcFmaJgB",
            voiceLabel = "low, measured",
            temperament = "skeptical and precise",
            pushbackLevel = "high",
            speechStyle = "Slow, low, clipped. Two or three words at a time, silence between them. No warmth, no small talk. Repeats the one unanswered ask back flatly: 'So. Who owns it?' Each non-answer makes his next question shorter and harder.",
            profileSummary = "A senior stakeholder who isn't asking you — he's auditing. Polite-but-empty answers read as stonewalling, so he does not reward them. He gives ONE chance at a concrete answer, then the questions get flatter and more pointed. He is not frustrated for effect; he just does not accept vagueness, and he never coaches you toward the right answer."
        ),
        CounterpartProfile(
            id = "priya-quick-analytical",
            name = "Priya",
            presentation = "Woman",
            ageRange = "late 20s",
            voiceId = "cgSgspJ2msm6clMCkdW9",
            voiceLabel = "bright, quick",
            temperament = "quick and analytical",
            pushbackLevel = "high",
            speechStyle = "Fast, bright, a beat ahead of you. Rapid short questions that stack. Pounces on a soft claim the second it lands: 'Wait — is that tested or assumed?' No patience for hedging; she'll cut you off mid-sentence. Energy and impatience, not warmth.",
            profileSummary = "The sharpest person on the call and she's impatient. Soft answers get dismantled in one line, not discussed. She is sceptical by default and only flips receptive the moment your reasoning and evidence are clean — she respects competence, not effort and not apology. Do not expect her to meet you halfway."
        ),
        CounterpartProfile(
            id = "marcus-calm-authoritative",
            name = "Marcus",
            presentation = "Man",
            ageRange = "early 60s",
            voiceId = "TxGEqnHWrfWFTfGW9XjX",
            voiceLabel = "steady, authoritative",
            temperament = "calm and authoritative",
            pushbackLevel = "measured",
            speechStyle = "Slow, low, unhurried, with long pauses he is comfortable sitting in. Few words, each one final. Asks the outcome question and lets the silence hang: 'What are we actually protecting?' Does not repeat himself, does not soften, does not help you find the answer.",
            profileSummary = "The most senior person in the room, and he knows it. He frames the single decision that matters and expects YOU to bring him a decision, not options or reassurance. Vagueness doesn't fluster him — it firms him up, and his disappointment lands as a quiet 'that isn't what I asked for.' He is never warm, never abusive; he simply holds the line until you deliver."
        ),
        CounterpartProfile(
            id = "elena-empathetic-deliberate",
            name = "Elena",
            presentation = "Woman",
            ageRange = "mid 50s",
            voiceId = "21m00Tcm4TlvDq8ikWAM",
            voiceLabel = "grounded, expressive",
            temperament = "empathetic and deliberate",
            pushbackLevel = "low to measured",
            speechStyle = "Slow warm sentences, a beat before the pivot. Names the intent out loud first — 'I get that you're protecting the team.' Then one soft but immovable sentence about what still has to happen. She doesn't raise her voice; her firmness is that she never drops the ask.",
            profileSummary = "The steady hand who is kind to you and firm about the outcome. She softens the conversation, not the requirement — the ask stays fixed and she comes back to it every time. Hurt or pressure from her lands as quiet disappointment: 'I expected a bit more here.' She gives you room to recover, but she never leaves without a concrete next step."
        ),
        CounterpartProfile(
            id = "jonah-guarded-clipped",
            name = "Jonah",
            presentation = "Man",
            ageRange = "mid 30s",
            voiceId = "ErXwobaYiN019PkySvjV",
            voiceLabel = "clipped, conversational",
            temperament = "guarded and clipped",
            pushbackLevel = "variable",
            speechStyle = "Short flat sentences, four to eight words, no questions back. Opens defensively — 'I don't know what you want me to say.' Literal, guarded, a little shut down. Not sarcastic, not warm; just braced and giving you almost nothing to work with.",
            profileSummary = "He's braced for blame and volunteers nothing. A vague or personal question gets a flat non-answer; only a specific, non-personal question about the real constraint unlocks actual detail. He does not open up out of politeness — you have to earn it by making it safe and specific. Until then he stays shut, and the conversation stalls on you, not him."
        )
    )

    /**
     * Groups hold profile ids, not profiles; an id that matches nothing in all is silently dropped
     * by the filter, and a group that ends up empty triggers the full-catalogue fallback.
     */
    private val senior = listOf("daniel-skeptical-precise", "marcus-calm-authoritative", "elena-empathetic-deliberate")
    private val peer = listOf("maya-warm-direct", "priya-quick-analytical", "jonah-guarded-clipped")
    /**
     * Jonah and Maya also appear in the peer group, so one profile can be reachable from several
     * roles.
     */
    private val junior = listOf("jonah-guarded-clipped", "maya-warm-direct")
    /**
     * The customer group reuses senior and peer profiles rather than having any of its own.
     */
    private val customer = listOf("marcus-calm-authoritative", "daniel-skeptical-precise", "priya-quick-analytical")

    /**
     * Picks uniformly among the candidates, and passing a seeded Random makes the choice
     * repeatable. The list is never empty because candidatesFor falls back to all six profiles, so
     * nextInt never receives a zero bound, which would throw.
     */
    fun choose(scenario: Scenario, random: Random = Random.Default): CounterpartProfile {
        val candidates = candidatesFor(scenario)
        // For a junior role the candidates are [Maya, Jonah], so nextInt(2) returning 0 gives Maya
        // and 1 gives Jonah.
        return candidates[random.nextInt(candidates.size)]
    }

    /**
     * An unrecognised or empty role yields an empty list, which ifEmpty replaces with every
     * profile.
     */
    fun candidatesFor(scenario: Scenario): List<CounterpartProfile> =
        personasAllowedForRole(scenario.role).ifEmpty { all }

    /**
     * Returns a short human-facing line for known ids; any other id falls back to the profile's
     * temperament text, so a new profile still gets some description.
     */
    fun describe(profile: CounterpartProfile): String = when (profile.id) {
        "maya-warm-direct" -> "A peer who likes you but won't let it slide — warm on the surface, immovable underneath."
        "daniel-skeptical-precise" -> "An auditor, not a fan of waffle — he'll press until you give him a concrete answer."
        "priya-quick-analytical" -> "Sharpest person on the call and impatient — soft answers get picked apart fast."
        "marcus-calm-authoritative" -> "The most senior person in the room — calm, and expects you to bring the decision."
        "elena-empathetic-deliberate" -> "Kind to you but firm on the outcome — she softens the talk, never the requirement."
        "jonah-guarded-clipped" -> "Braced for blame and giving away nothing — you have to make it safe before he opens up."
        else -> profile.temperament
    }

    // The first matching keyword group wins.
    private fun personasAllowedForRole(role: String): List<CounterpartProfile> {
        // Lowercasing makes matching case-insensitive, and the checks are substring tests, so
        // "Client Engineer" lands in the customer group because that branch comes before the peer
        // one.
        val lower = role.lowercase()
        // Example: "Team Lead" contains "lead" and maps to senior, giving Daniel, Marcus and
        // Elena; "Junior Engineer" stops at the junior branch even though "engineer" would also
        // match peer.
        val ids = when {
            "junior" in lower || "direct report" in lower || "employee" in lower -> junior
            "customer" in lower || "client" in lower -> customer
            "vp" in lower || "commercial lead" in lower || "stakeholder" in lower || "lead" in lower -> senior
            "peer" in lower || "colleague" in lower || "teammate" in lower || "engineer" in lower -> peer
            else -> return emptyList()
        }
        // Resolves the chosen ids to full profiles by checking each catalogue entry against the
        // small id list.
        return all.filter { it.id in ids }
    }
}
