/*
 * Fetches sign-in options into Compose state, flagging loading around the backend call and falling
 * back to default options when it returns null.
 */
package com.bravitor.app

import androidx.compose.runtime.MutableState

/** Loads the available sign-in options. */
internal suspend fun loadAuthMethods(
    authMethodsLoading: MutableState<Boolean>,
    authMethods: MutableState<AuthMethods>,
    authMethodsError: MutableState<String?>,
) {
    authMethodsLoading.value = true
    val loaded = PlatformBackend.authMethods()
    authMethods.value = loaded ?: AuthMethods()
    // An error shows only when the fetch returned null and a backend URL is configured; a blank
    // URL gives defaults with no error.
    authMethodsError.value =
        if (loaded == null && RuntimeConfig.backendBaseUrl.isNotBlank()) {
            "Sign-in options could not be reached. Check your connection and retry."
        } else {
            null
        }
    authMethodsLoading.value = false
}
