package com.bravitor.app

/**
 * Rehearsal session context used to start a voice session.
 */
data class VoiceSessionLaunch(
    val scenario: Scenario,
    val counterpartProfile: CounterpartProfile,
    val userName: String,
    val rehearsalId: String,
    val dynamicVariables: Map<String, String>,
)
