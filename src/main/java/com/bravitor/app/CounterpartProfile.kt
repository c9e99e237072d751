/*
 * Describes one counterpart: identity, voice id and label, and the temperament, pushback and
 * speech-style text describing their behaviour.
 */
package com.bravitor.app

data class CounterpartProfile(
    val id: String,
    val name: String,
    val presentation: String,
    val ageRange: String,
    val voiceId: String,
    val voiceLabel: String,
    val temperament: String,
    val pushbackLevel: String,
    val speechStyle: String,
    val profileSummary: String
)
