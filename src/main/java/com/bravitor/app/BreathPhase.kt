/*
 * Names four breathing phases, each with display text, a duration in milliseconds and a rotation
 * angle.
 */
package com.bravitor.app

internal enum class BreathPhase(val label: String, val durationMillis: Int, val rotationDegrees: Float) {
    INHALE("Breathe in", 4_000, 52f),
    HOLD("Hold gently", 2_000, 7f),
    EXHALE("Breathe out", 4_000, 50f),
    PAUSE("Rest", 2_000, 4f)
}
