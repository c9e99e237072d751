/*
 * Checks once a second for expired private scenarios, the recent scenario, the selected scenario
 * and the user projection, and resets the Compose states tied to each. It does this only while a
 * non-blank session token was passed in. The loop has no exit of its own, so it runs until its
 * coroutine is cancelled, and delay is where that cancellation takes effect.
 */
package com.bravitor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun watchSessionExpiry(
    sessionToken: String?,
    customScenariosState: MutableState<List<Scenario>>,
    customDescriptionState: MutableState<String>,
    customGoalState: MutableState<String>,
    customRequestIdState: MutableState<String>,
    recentScenarioState: MutableState<Scenario?>,
    transcriptState: MutableState<ConversationTranscript?>,
    feedbackResultState: MutableState<FeedbackResult?>,
    rehearsalIdState: MutableState<String?>,
    analysisPendingState: MutableState<Boolean>,
    canRetryFeedbackState: MutableState<Boolean>,
    selectedScenarioState: MutableState<Scenario?>,
    briefFromCustomState: MutableState<Boolean>,
    homeNoticeState: MutableState<String?>,
    destinationState: MutableState<AppDestination>,
    userProjectionState: MutableState<UserProjection?>,
    projectionRequestVersionState: MutableState<Int>,
) {
	// With no token there is nothing to expire, so the function returns at once instead of
	// looping.
	if (sessionToken.isNullOrBlank()) {
        return
    }

	// Checks once a second for expired private scenarios and projections.
	while (true) {
        val now = currentTimeMillis()

        val privateScenarios = customScenariosState.value
		// The list is filtered only when something has expired, so the list and the custom form
		// are not reset on every tick.
		if (privateScenarios.any { !it.isAvailable(now) }) {
            customScenariosState.value = privateScenarios.filter { it.isAvailable(now) }
            customDescriptionState.value = ""
            customGoalState.value = ""
            customRequestIdState.value = newCustomScenarioRequestId()
        }

        val recent = recentScenarioState.value
		if (recent != null && !recent.isAvailable(now)) {
            // Feedback polling is cancelled along with the transcript, feedback, rehearsal id and
            // analysis flags of the expired recent scenario.
            VoiceFeedbackPolling.cancel()
            recentScenarioState.value = null
            transcriptState.value = null
            feedbackResultState.value = null
            rehearsalIdState.value = null
            analysisPendingState.value = false
            canRetryFeedbackState.value = false
        }

        val selected = selectedScenarioState.value
		if (selected != null && !selected.isAvailable(now)) {
            // An expired selected scenario ends any live voice session, returns to MAIN and sets a
            // home notice explaining why.
            LiveVoiceSession.end()
            selectedScenarioState.value = null
            briefFromCustomState.value = false
            homeNoticeState.value =
                "Your private scenario was deleted after seven days. You can create a new one."
			destinationState.value = AppDestination.MAIN
        }

		userProjectionState.value?.let { projection ->
			if (
				projection.expiresAtMillis > 0L &&
				projection.expiresAtMillis <= now
            ) {
                userProjectionState.value = null
                projectionRequestVersionState.value += 1
            }
        }

        delay(1_000)
    }
}
