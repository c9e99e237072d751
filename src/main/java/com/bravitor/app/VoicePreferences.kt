/*
 * Holds the chosen voice tone in Compose state so readers recompose, and persists each change
 * through VoicePreferenceStorage.
 */
package com.bravitor.app

import androidx.compose.runtime.mutableStateOf

object VoicePreferences {
    private val state = mutableStateOf(VoiceTone.BALANCED)

    var tone: VoiceTone
        get() = state.value
        set(value) {
            state.value = value
            VoicePreferenceStorage.saveTone(value.wireValue)
        }

    fun initialize(host: Any?) {
        VoicePreferenceStorage.initialize(host)
        // A missing or unrecognised stored value falls back to BALANCED. Writing state directly
        // avoids saving it back.
        state.value = VoiceTone.entries.firstOrNull { it.wireValue == VoicePreferenceStorage.loadTone() }
            ?: VoiceTone.BALANCED
    }
}
