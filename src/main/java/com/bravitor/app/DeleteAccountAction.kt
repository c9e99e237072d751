/*
 * Deletes the signed-in account through PlatformBackend and maps each outcome onto screen state
 * that the caller passes in as MutableState holders. A deleted outcome wipes the local session and
 * data, then routes to sign-up. A failure keeps the user in place with a message they can act on,
 * and a cancel only clears the in-flight flag. When the backend asks for re-authentication, the
 * user signs in again with Google or Apple, and the deletion is completed with that identity.
 */
package com.bravitor.app

import androidx.compose.runtime.MutableState

suspend fun deleteAccountAction(
    clearDataSharingConsent: () -> Unit,
    userProjection: MutableState<UserProjection?>,
    transcript: MutableState<ConversationTranscript?>,
    recentScenario: MutableState<Scenario?>,
    analysisPending: MutableState<Boolean>,
    rehearsalId: MutableState<String?>,
    feedbackResult: MutableState<FeedbackResult?>,
    analysisError: MutableState<String?>,
    hasAcceptedTerms: MutableState<Boolean>,
    signUpNotice: MutableState<String?>,
    accountActionMessage: MutableState<String?>,
    homeNotice: MutableState<String?>,
    accountActionInFlight: MutableState<Boolean>,
    destination: MutableState<AppDestination>,
) {
    // Shared by the first response and by the completion after re-authentication, so both paths
    // reset exactly the same state.
    fun finishSuccessfulDeletion() {
        // Clear the local session and state; the notice depends on whether the stored session could be cleared.
        val sessionClearedLocally = AuthSessionStore.clear()
        userProjection.value = null
        transcript.value = null
        recentScenario.value = null
        analysisPending.value = false
        rehearsalId.value = null
        feedbackResult.value = null
        analysisError.value = null
        // The terms must be accepted again and the data-sharing consent is reset, so a later
        // sign-in starts without consent.
        hasAcceptedTerms.value = false
        clearDataSharingConsent()
        signUpNotice.value =
            if (sessionClearedLocally) {
                "Your Steady account has been deleted."
            } else {
                "Your Steady account has been deleted. For complete removal on shared devices, please delete the Steady app."
            }
        accountActionMessage.value = null
        homeNotice.value = null
        accountActionInFlight.value = false
        destination.value = AppDestination.SIGN_UP
    }

    // The rest of the state is left as it is, so the user stays where they were and can try again.
    fun finishFailedDeletion() {
        accountActionInFlight.value = false
        accountActionMessage.value =
            "We couldn’t confirm account deletion. Check your connection, then try again."
    }

    val result = PlatformBackend.deleteAccount()
    when (result.outcome) {
        DeleteOutcome.DELETED -> finishSuccessfulDeletion()

        // The user backed out, so no message is shown and the rest of the state stays as it is.
        DeleteOutcome.CANCELLED -> {
            accountActionInFlight.value = false
        }

        DeleteOutcome.FAILED -> finishFailedDeletion()

        DeleteOutcome.REQUIRES_REAUTH -> {
            // Re-authenticate with the named provider, then complete the deletion.
            // Only an escalation that names a supported provider is honored; anything else fails closed.
            val provider = result.reauthProvider
            val identity = when (provider) {
                "google" -> PlatformBackend.signInWithGoogle()
                "apple" -> PlatformBackend.signInWithApple()
                else -> null
            }
            // An unknown provider gives a null identity, so it takes the failure branch below
            // rather than the cancel branch.
            if (provider == null || identity == null || !identity.succeeded) {
                if (identity != null && identity.cancelled) {
                    accountActionInFlight.value = false
                } else {
                    finishFailedDeletion()
                }
                return
            }
            // A second REQUIRES_REAUTH here counts as a failure, so the flow never loops into
            // another sign-in.
            when (PlatformBackend.completeDeleteAccount(provider, identity, "").outcome) {
                DeleteOutcome.DELETED -> finishSuccessfulDeletion()
                DeleteOutcome.CANCELLED -> accountActionInFlight.value = false
                DeleteOutcome.FAILED,
                DeleteOutcome.REQUIRES_REAUTH,
                -> finishFailedDeletion()
            }
        }
    }
}
