/*
 * Holds fixed settings for the voice agent: its identifier, call-length limits and speech model.
 */
package com.bravitor.app

object ElevenLabsConfig {
    const val agentId = "YOUR_ELEVENLABS_AGENT_ID"

    const val maxDurationSeconds = 300
    const val silenceEndCallTimeoutSeconds = 12

    const val recommendedTtsModel = "eleven_v3_conversational"
}
