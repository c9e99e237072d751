/*
 * Asks the backend to rerun analysis for a rehearsal. On success it clears the error and moves to
 * the analyzing screen; otherwise it sets an error message.
 */
package com.bravitor.app

import androidx.compose.runtime.MutableState

suspend fun retryFeedbackAction(
    id: String,
    analysisError: MutableState<String?>,
    analysisPending: MutableState<Boolean>,
    destination: MutableState<AppDestination>,
) {
    if (PlatformBackend.retryFeedback(id)) {
        analysisError.value = null
        analysisPending.value = true
        destination.value = AppDestination.ANALYZING
    } else {
        analysisError.value = "We couldn’t retry this debrief. Check your connection or rehearse again."
    }
}
