/*
 * Voice tones, each pairing a lowercase wire value with a display label.
 */
package com.bravitor.app

enum class VoiceTone(
    val wireValue: String,
    val label: String,
) {
    GENTLE("gentle", "Gentle"),
    BALANCED("balanced", "Balanced"),
}
