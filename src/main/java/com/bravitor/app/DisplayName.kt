package com.bravitor.app

import androidx.compose.runtime.mutableStateOf

/**
 * The learner's name, as the agent should address them.
 *
 * Stored on the device through [VoicePreferenceStorage].
 */
object DisplayName {
    // Used whenever no usable name is stored; saved as an empty string.
    private const val FALLBACK = "there"

    /**
     * Compose state, so readers of current recompose when the name changes.
     */
    private val state = mutableStateOf(FALLBACK)

    val current: String get() = state.value

    fun initialize(host: Any?) {
        VoicePreferenceStorage.initialize(host)
        // A missing or blank stored name yields the fallback greeting.
        state.value = sanitize(VoicePreferenceStorage.loadDisplayName()) ?: FALLBACK
    }

    fun set(value: String) {
        val clean = sanitize(value) ?: FALLBACK
        state.value = clean
        // The fallback is stored as empty so it is never mistaken for a name the learner entered.
        VoicePreferenceStorage.saveDisplayName(if (clean == FALLBACK) "" else clean)
    }

    private fun sanitize(raw: String?): String? {
        // Runs of whitespace collapse to one space, then the result is cut to 40 characters.
        val collapsed = raw?.trim()?.replace(Regex("\\s+"), " ") ?: return null
        return collapsed.take(40).ifBlank { null }
    }
}
