package io.elevenlabs

/**
 * Audio Pipeline Configuration for controlling microphone behavior.
 *
 * @property useSoftwareMute If true, uses software muting. Default false.
 * @property onMutedSpeech Callback that receives muted speech events.
 * @property mutedSpeechThreshold Optional threshold for muted speech detection.
 *
 * @see MutedSpeechEvent
 */
data class AudioPipelineConfiguration(
    val useSoftwareMute: Boolean = false,
    val onMutedSpeech: ((MutedSpeechEvent) -> Unit)? = null,
    val mutedSpeechThreshold: Float? = null
)
