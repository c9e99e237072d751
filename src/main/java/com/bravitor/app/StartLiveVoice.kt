/*
 * Starts a live voice session using the currently selected counterpart profile.
 */
package com.bravitor.app

import androidx.compose.runtime.MutableState

fun startLiveVoice(scenario: Scenario, selectedProfile: MutableState<CounterpartProfile>) {
    LiveVoiceSession.start(
        scenario,
        selectedProfile.value
    )
}
