/*
 * Voice-session helpers: word-bounded case-insensitive phrase matchers for stalling and abusive
 * user text, plus a rehearsal id generator.
 */
package com.bravitor.app

import kotlin.random.Random

internal val userStallRegex = Regex(
    """\b(?:maybe|not sure|i do not know|i don't know|what do i say|what now|whatever)\b""",
    RegexOption.IGNORE_CASE,
)

internal val unsafeUserTextRegex = Regex(
    """\b(?:kill you|hate you|you are worthless|idiot|moron|shut up)\b""",
    RegexOption.IGNORE_CASE,
)

/**
 * The id is "r_", the currentTimeMillis() value, "_", then 12 random lowercase hex digits.
 */
internal fun newRehearsalId(): String =
    "r_${currentTimeMillis()}_" + List(12) { "0123456789abcdef"[Random.nextInt(16)] }.joinToString("")
