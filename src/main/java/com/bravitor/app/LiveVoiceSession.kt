/*
 * Starts, ends and retries a live voice rehearsal, always updating VoiceSessionStore before
 * calling PlatformVoiceSession.
 */
package com.bravitor.app

object LiveVoiceSession {
    val isConfigured: Boolean
        get() = PlatformVoiceSession.isConfigured

    fun start(scenario: Scenario, counterpartProfile: CounterpartProfile = CounterpartProfiles.choose(scenario), userName: String = DisplayName.current) {
        val launch = VoiceSessionStore.begin(scenario, counterpartProfile, userName)
        PlatformVoiceSession.start(launch)
    }

    fun end() {
        val status = VoiceSessionStore.snapshot.status
        // Marks the store as ending only from connecting, live or error, but the platform end call
        // below runs in every state.
        if (status == VoiceSessionStatus.CONNECTING || status == VoiceSessionStatus.LIVE || status == VoiceSessionStatus.ERROR) {
            VoiceSessionStore.markEnding()
        }
        PlatformVoiceSession.end()
    }

    /**
     * Retry needs an explicit profile, so the CounterpartProfiles.choose default is never used
     * here.
     */
    fun retry(scenario: Scenario, counterpartProfile: CounterpartProfile) {
        start(scenario, counterpartProfile, DisplayName.current)
    }
}
