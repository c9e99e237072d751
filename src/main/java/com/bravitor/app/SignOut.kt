/*
 * Signs out through PlatformBackend and, only if that succeeds, clears the local token and the
 * per-user states passed in, withdraws terms acceptance and data-sharing consent, and routes to
 * SIGN_UP.
 */
package com.bravitor.app

import androidx.compose.runtime.MutableState

internal suspend fun signOut(
    clearDataSharingConsent: () -> Unit,
    userProjectionState: MutableState<UserProjection?>,
    transcriptState: MutableState<ConversationTranscript?>,
    recentScenarioState: MutableState<Scenario?>,
    analysisPendingState: MutableState<Boolean>,
    rehearsalIdState: MutableState<String?>,
    feedbackResultState: MutableState<FeedbackResult?>,
    analysisErrorState: MutableState<String?>,
    hasAcceptedTermsState: MutableState<Boolean>,
    signUpNoticeState: MutableState<String?>,
    accountActionMessageState: MutableState<String?>,
    homeNoticeState: MutableState<String?>,
    accountActionInFlightState: MutableState<Boolean>,
    destinationState: MutableState<AppDestination>,
) {
    val signedOut = PlatformBackend.signOut()
    // On backend failure nothing local is cleared: the in-flight flag is reset and an error is
    // shown, so the local session stays and the user can retry.
    if (!signedOut) {
        accountActionInFlightState.value = false
        accountActionMessageState.value = "We couldn’t securely sign you out. Check your connection and try again."
        return
    }

    val tokenCleared = AuthSessionStore.clear()
    userProjectionState.value = null
    transcriptState.value = null
    recentScenarioState.value = null
    analysisPendingState.value = false
    rehearsalIdState.value = null
    feedbackResultState.value = null
    analysisErrorState.value = null
    hasAcceptedTermsState.value = false
    clearDataSharingConsent()
    // A false result from AuthSessionStore.clear still completes sign-out, but the notice then
    // asks the user to delete the app.
    signUpNoticeState.value = if (tokenCleared) {
        "You’ve been signed out."
    } else {
        "You’ve been signed out. For complete removal on shared devices, please delete the Steady app."
    }
    accountActionMessageState.value = null
    homeNoticeState.value = null
    // The in-flight flag is reset on both paths, so the account action never stays marked as
    // running.
    accountActionInFlightState.value = false
    destinationState.value = AppDestination.SIGN_UP
}
