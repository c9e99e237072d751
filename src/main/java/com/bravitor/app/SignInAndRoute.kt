/*
 * Runs Apple sign-in while the auth screen is flagged busy, then routes new users to onboarding
 * and returning users to main.
 */
package com.bravitor.app

import androidx.compose.runtime.MutableState

suspend fun signInAndRoute(
    routeAfterAuth: (AppDestination) -> Unit,
    authBusy: MutableState<Boolean>,
    authError: MutableState<String?>,
    signUpNotice: MutableState<String?>,
) {
    authBusy.value = true
    authError.value = null
    val result = PlatformBackend.signInWithApple()
    authBusy.value = false
    if (result.succeeded) {
        signUpNotice.value = null
        routeAfterAuth(if (result.isNewUser) AppDestination.ONBOARDING else AppDestination.MAIN)
    } else if (!result.cancelled) {
        authError.value = result.message ?: "Apple sign-in could not be completed."
    }
}
