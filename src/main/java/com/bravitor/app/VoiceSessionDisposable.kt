package com.bravitor.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/** Ends the live voice session on dispose unless the latest destination is still the voice session. */
class VoiceSessionDisposable(
    private val latestDestination: State<AppDestination>,
) : DisposableEffectResult {
    /**
     * Navigating within the voice session keeps it alive; any other destination ends it.
     */
    override fun dispose() {
        if (latestDestination.value != AppDestination.VOICE_SESSION) {
            LiveVoiceSession.end()
        }
    }
}
