/*
 * Fetches the stored feedback for a past rehearsal. If it is ready, the feedback screen opens for
 * it; otherwise a notice is shown on home.
 */
package com.bravitor.app

import androidx.compose.runtime.MutableState

suspend fun loadFeedbackAction(
    id: String,
    scenario: Scenario,
    homeNotice: MutableState<String?>,
    selectedScenario: MutableState<Scenario?>,
    rehearsalId: MutableState<String?>,
    transcript: MutableState<ConversationTranscript?>,
    feedbackResult: MutableState<FeedbackResult?>,
    destination: MutableState<AppDestination>,
) {
    homeNotice.value = null
    val status = PlatformBackend.feedbackStatus(id)
    // A READY state that carries no feedback is treated as a failure as well.
    if (status.state == RehearsalStatusState.READY && status.feedback != null) {
        selectedScenario.value = scenario
        rehearsalId.value = id
        transcript.value = null
        feedbackResult.value = status.feedback
        destination.value = AppDestination.FEEDBACK
    } else {
        homeNotice.value = "We couldn’t load this debrief. Check your connection and try again."
    }
}
