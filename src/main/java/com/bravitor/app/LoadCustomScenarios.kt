/*
 * Refreshes the custom scenario list in Compose state for the given session. If the token is blank
 * or differs from the one that owns the current state, all custom-scenario fields and any custom
 * rehearsal results are reset first. A blank token stops there; otherwise the server list is
 * fetched, merged with local additions and stored only if the session is still current.
 */
package com.bravitor.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun loadCustomScenarios(
    sessionToken: String?,
    customOwnerToken: MutableState<String?>,
    customScenarios: MutableState<List<Scenario>>,
    customDescription: MutableState<String>,
    customGoal: MutableState<String>,
    customRequestId: MutableState<String>,
    customBusy: MutableState<Boolean>,
    customError: MutableState<String?>,
    customListError: MutableState<String?>,
    selectedScenario: MutableState<Scenario?>,
    recentScenario: MutableState<Scenario?>,
    transcript: MutableState<ConversationTranscript?>,
    feedbackResult: MutableState<FeedbackResult?>,
    rehearsalId: MutableState<String?>,
    analysisPending: MutableState<Boolean>,
    canRetryFeedback: MutableState<Boolean>,
    userProjection: MutableState<UserProjection?>,
    briefFromCustom: MutableState<Boolean>,
    customListLoading: MutableState<Boolean>
) {
    // A different (or missing) session drops all custom-scenario state owned by the previous one.
    if (sessionToken.isNullOrBlank() || customOwnerToken.value != sessionToken) {
        customOwnerToken.value = sessionToken
        customScenarios.value = emptyList()
        customDescription.value = ""
        customGoal.value = ""
        customRequestId.value = newCustomScenarioRequestId()
        customBusy.value = false
        customError.value = null
        customListError.value = null
        // Keeps a selected built-in scenario, but drops a custom one.
        selectedScenario.value = selectedScenario.value?.takeUnless(Scenario::isCustom)
        // Rehearsal results are cleared only when the recent scenario was custom.
        recentScenario.value?.takeIf(Scenario::isCustom)?.let {
            recentScenario.value = null
            transcript.value = null
            feedbackResult.value = null
            rehearsalId.value = null
            analysisPending.value = false
            canRetryFeedback.value = false
        }
        userProjection.value = null
        briefFromCustom.value = false
        // With no session there is nothing to fetch, so the reset is the whole result.
        if (sessionToken.isNullOrBlank()) return
    }
    customListLoading.value = true
    customListError.value = null
    // Ids before the request let the merge tell local additions apart, e.g. known {a}, list now
    // [b, a], server [a, c] gives [a, c, b].
    val known = customScenarios.value.map(Scenario::id).toSet()
    try {
        val result = PlatformBackend.customScenariosRequest("GET")
        val loaded = parseCustomScenarios(result)
        // A result for a session that ended mid-request is discarded.
        if (sessionToken == AuthSessionStore.sessionToken) {
            // Keep scenarios that were added locally while the request was running.
            customScenarios.value = (loaded + customScenarios.value.filterNot { it.id in known })
                .distinctBy(Scenario::id)
                .filter(Scenario::isAvailable)
        }
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error.
        if (error is CancellationException) throw error
        customListError.value = "Your saved scenarios couldn’t be loaded. " +
            "Check your connection and retry."
    } finally {
        // Runs on success, failure and cancellation, so the loading flag never sticks.
        customListLoading.value = false
    }
}
