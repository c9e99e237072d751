/*
 * Listens for session-invalidation events and, for each positive version, consumes the event,
 * stops live voice and feedback polling, and resets auth, consent, conversation, analysis and
 * account state, sending the app to sign-up.
 */
package com.bravitor.app

import androidx.compose.runtime.MutableState

/** Clears authenticated and conversation state when a session is invalidated. */
internal suspend fun watchSessionInvalidation(
    clearDataSharingConsent: () -> Unit,
    authBusy: MutableState<Boolean>,
    hasAcceptedTerms: MutableState<Boolean>,
    destination: MutableState<AppDestination>,
    signUpNotice: MutableState<String?>,
    authError: MutableState<String?>,
    transcript: MutableState<ConversationTranscript?>,
    recentScenario: MutableState<Scenario?>,
    analysisPending: MutableState<Boolean>,
    rehearsalId: MutableState<String?>,
    feedbackResult: MutableState<FeedbackResult?>,
    analysisError: MutableState<String?>,
    userProjection: MutableState<UserProjection?>,
    homeNotice: MutableState<String?>,
    accountActionInFlight: MutableState<Boolean>,
    accountActionMessage: MutableState<String?>,
) {
    // Only versions above zero trigger a reset; collect suspends until the flow ends or the
    // calling coroutine is cancelled.
    SessionInvalidationEvents.version.collect { version ->
        if (version > 0) {
            SessionInvalidationEvents.consume()
            LiveVoiceSession.end()
            VoiceFeedbackPolling.cancel()
            // Busy and in-flight flags are reset with the data so no operation still looks pending
            // afterwards.
            authBusy.value = false
            hasAcceptedTerms.value = false
            clearDataSharingConsent()
            destination.value = AppDestination.SIGN_UP
            // The notice text is the same for every invalidation.
            signUpNotice.value =
                "Your Apple sign-in was revoked. Sign in again to continue."
            authError.value = null
            // Conversation and feedback state is dropped so nothing from the ended session stays
            // visible.
            transcript.value = null
            recentScenario.value = null
            analysisPending.value = false
            rehearsalId.value = null
            feedbackResult.value = null
            analysisError.value = null
            userProjection.value = null
            homeNotice.value = null
            accountActionInFlight.value = false
            accountActionMessage.value = null
        }
    }
}
