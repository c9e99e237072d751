/*
 * Runs Google sign-in with the busy flag set, then sends new users to ONBOARDING and returning
 * users to MAIN.
 */
package com.bravitor.app

import androidx.compose.runtime.MutableState

internal suspend fun runGoogleSignIn(
    routeAfterAuth: (AppDestination) -> Unit,
    authBusyState: MutableState<Boolean>,
    authErrorState: MutableState<String?>,
    signUpNoticeState: MutableState<String?>,
) {
    authBusyState.value = true
    authErrorState.value = null

    val signInResult = PlatformBackend.signInWithGoogle()
    authBusyState.value = false

    if (signInResult.succeeded) {
        signUpNoticeState.value = null
        routeAfterAuth(
            if (signInResult.isNewUser) AppDestination.ONBOARDING else AppDestination.MAIN,
        )
    }
    else if (!signInResult.cancelled) { 
        authErrorState.value = signInResult.message ?: "Google sign-in could not be completed."
    }
}
