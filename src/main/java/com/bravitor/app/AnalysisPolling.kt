/*
 * Starts or stops feedback polling for the current rehearsal, driven by Compose state. With no
 * analysis pending it cancels polling, and with no usable rehearsal id it fails at once. Otherwise
 * it starts polling with three callbacks that handle a result, a failure status and a timeout.
 * Each outcome clears the pending and just-ended flags and moves the user from ANALYZING to
 * FEEDBACK.
 */
package com.bravitor.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun pollAnalysis(
    analysisPending: MutableState<Boolean>,
    rehearsalId: MutableState<String?>,
    analysisError: MutableState<String?>,
    canRetryFeedback: MutableState<Boolean>,
    feedbackResult: MutableState<FeedbackResult?>,
    callJustEnded: MutableState<Boolean>,
    latestDestination: State<AppDestination>,
    destination: MutableState<AppDestination>,
) {
    if (!analysisPending.value) {
        VoiceFeedbackPolling.cancel()
        return
    }
    // A null or blank id ends the pending state with an error instead of starting a poll.
    val id = rehearsalId.value?.takeIf { it.isNotBlank() } ?: run {
        analysisPending.value = false
        analysisError.value = "We couldn’t connect this rehearsal to your account. Please try again."
        if (latestDestination.value == AppDestination.ANALYZING) destination.value = AppDestination.FEEDBACK
        return
    }
    // The flag is read once here, so the value given to polling stays fixed even after a callback
    // resets it.
    val recentlyEnded = callJustEnded.value
    // Each callback is ignored once a different rehearsal has become current.
    VoiceFeedbackPolling.start(
        id,
        recentlyEnded,
        { result ->
            if (rehearsalId.value == id) {
                feedbackResult.value = result
                analysisError.value = null
                canRetryFeedback.value = false
                analysisPending.value = false
                callJustEnded.value = false
                if (latestDestination.value == AppDestination.ANALYZING) destination.value = AppDestination.FEEDBACK
            }
        },
        { status ->
            if (rehearsalId.value == id) {
                analysisError.value = status.errorMessage ?: "Feedback could not be generated."
                // Retry is offered only when a transcript exists and the error code is not the
                // entitlement one.
                canRetryFeedback.value =
                    status.transcriptAvailable && status.errorCode != "feedback_entitlement_unavailable"
                analysisPending.value = false
                callJustEnded.value = false
                if (latestDestination.value == AppDestination.ANALYZING) destination.value = AppDestination.FEEDBACK
            }
        },
        {
            if (rehearsalId.value == id) {
                analysisError.value = "Feedback is taking longer than expected. You can retry this rehearsal."
                // A timeout always allows retry.
                canRetryFeedback.value = true
                analysisPending.value = false
                callJustEnded.value = false
                if (latestDestination.value == AppDestination.ANALYZING) destination.value = AppDestination.FEEDBACK
            }
        },
    )
}
