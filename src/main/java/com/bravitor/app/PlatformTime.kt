package com.bravitor.app

/**
 * Hours 5–11 and 12–17 are named; 18–23 and 0–4, e.g. hour 3, give evening.
 */
fun timeAwareGreeting(): String = when (localHour().coerceIn(0, 23)) {
    in 5..11 -> "Good morning."
    in 12..17 -> "Good afternoon."
    else -> "Good evening."
}
