/*
 * Creates a custom scenario from the description and goal, puts it first in the list, and opens
 * its brief if the user is still on the custom-scenario screen. Every state change is applied only
 * while ownerToken still matches the current session.
 */
package com.bravitor.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException

suspend fun submitCustomScenario(
    requestId: String,
    description: String,
    goal: String,
    ownerToken: String?,
    customScenarios: MutableState<List<Scenario>>,
    latestDestination: State<AppDestination>,
    selectedScenario: MutableState<Scenario?>,
    selectedProfile: MutableState<CounterpartProfile>,
    briefFromOnboarding: MutableState<Boolean>,
    briefFromCustom: MutableState<Boolean>,
    destination: MutableState<AppDestination>,
    customError: MutableState<String?>,
    customBusy: MutableState<Boolean>
) {
    try {
        val scenario = createCustomScenario(requestId, description, goal)
        if (ownerToken == AuthSessionStore.sessionToken) {
            // Prepending before distinctBy keeps the new copy for a repeated id: [s2] + [s1, s2]
            // gives [s2, s1].
            customScenarios.value = (listOf(scenario) + customScenarios.value)
                .distinctBy(Scenario::id)
            // Read after creation returns, so a user who navigated away is not pulled back.
            if (latestDestination.value == AppDestination.CUSTOM_SCENARIO) {
                selectedScenario.value = scenario
                selectedProfile.value = CounterpartProfiles.choose(scenario)
                briefFromOnboarding.value = false
                briefFromCustom.value = true
                destination.value = AppDestination.SCENARIO_BRIEF
            }
        }
    } catch (error: Exception) {
        // Cancellation is rethrown rather than reported as a failed submission.
        if (error is CancellationException) throw error
        if (ownerToken == AuthSessionStore.sessionToken) {
            customError.value = customScenarioErrorMessage(error)
        }
    } finally {
        // Busy is cleared only for the same session, leaving another session's state alone.
        if (ownerToken == AuthSessionStore.sessionToken) customBusy.value = false
    }
}
