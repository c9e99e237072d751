/*
 * Marks the auth screen busy, asks PlatformBackend to ensure a session for the current display
 * name, then routes onward or shows an error.
 */
package com.bravitor.app

import androidx.compose.runtime.MutableState

internal suspend fun continueWithSession(
    routeAfterAuth: (AppDestination) -> Unit,
    authBusyState: MutableState<Boolean>,
    authErrorState: MutableState<String?>,
    signUpNoticeState: MutableState<String?>,
) {
    authBusyState.value = true
    authErrorState.value = null

    // Read before ensureSession runs, so a token that already existed routes to MAIN and no token
    // routes to ONBOARDING.
    val alreadySignedIn = !AuthSessionStore.sessionToken.isNullOrBlank()
    val completed = PlatformBackend.ensureSession(DisplayName.current)
    authBusyState.value = false

    if (completed) {
        signUpNoticeState.value = null
        routeAfterAuth(if (alreadySignedIn) AppDestination.MAIN else AppDestination.ONBOARDING)
    }
    else {
        // On failure, persistenceFailed picks the device-storage message over the connection
        // message.
        authErrorState.value = if (AuthSessionStore.persistenceFailed) {
            "Sign-in succeeded, but this device couldn’t store your session. Please try again."
        }
        else {
            "We couldn’t reach the account service. Check the connection and try again."
        }
    }
}
