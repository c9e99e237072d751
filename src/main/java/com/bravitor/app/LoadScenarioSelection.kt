package com.bravitor.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/** Loads the conversation inventory once authentication has settled. */
internal suspend fun loadScenarioSelection(
    destination: MutableState<AppDestination>,
    availableScenarios: MutableState<List<Scenario>>,
    selectedScenario: MutableState<Scenario?>,
) {
    // Suspends until the user is past sign-up and authentication, so the catalog is never loaded
    // unauthenticated.
    snapshotFlow { destination.value }
        .first { it != AppDestination.SIGN_UP && it != AppDestination.AUTHENTICATING }
    val loaded = ConversationCatalog.load()
    // An empty result leaves the previous list and selection untouched rather than blanking the
    // picker.
    if (loaded.isNotEmpty()) {
        availableScenarios.value = loaded
        // Keep a still-available custom selection; otherwise match the selection by id
        // in the loaded list, falling back to the first scenario.
        val currentMatch = selectedScenario.value
            ?.takeIf { it.isCustom && it.isAvailable() }
        val preservedSelection = currentMatch
            ?: loaded.firstOrNull { it.id == selectedScenario.value?.id }
            ?: loaded.first()
        selectedScenario.value = preservedSelection
    }
}
