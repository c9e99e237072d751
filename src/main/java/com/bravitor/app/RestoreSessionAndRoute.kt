/*
 * Reloads stored preferences and consent, then, when launch starts at sign-up, attempts session
 * restore and routes to main or back to sign-up.
 */
package com.bravitor.app

import androidx.compose.runtime.MutableState

/** Restores a valid session or sends the app back to sign-in. */
internal suspend fun restoreSessionAndRoute(
    initialDestination: AppDestination,
    routeAfterAuth: (AppDestination) -> Unit,
    dataSharingConsent: MutableState<Boolean>,
    destination: MutableState<AppDestination>,
) {
    VoicePreferences.initialize(null)
    DisplayName.initialize(null)
    dataSharingConsent.value = VoicePreferenceStorage.loadDataSharingConsent()

    if (initialDestination != AppDestination.SIGN_UP) return
    val restored = PlatformBackend.restoreSession()
    // Routing to main needs both a successful restore and a non-blank stored token.
    if (restored && !AuthSessionStore.sessionToken.isNullOrBlank()) {
        routeAfterAuth(AppDestination.MAIN)
    } else {
        destination.value = AppDestination.SIGN_UP
    }
}
