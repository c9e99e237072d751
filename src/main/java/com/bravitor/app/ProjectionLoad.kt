/*
 * Fetches the user projection only on the MAIN destination and uses an in-flight flag to skip
 * overlapping calls. A blank backend URL stores null, and both flags reset even if the fetch
 * throws.
 */
package com.bravitor.app

import androidx.compose.runtime.MutableState

internal suspend fun loadUserProjection(
    destination: MutableState<AppDestination>,
    projectionFetchInFlight: MutableState<Boolean>,
    projectionLoading: MutableState<Boolean>,
    userProjection: MutableState<UserProjection?>,
) {
    if (destination.value != AppDestination.MAIN || projectionFetchInFlight.value) return
    projectionFetchInFlight.value = true
    projectionLoading.value = true
    try {
        userProjection.value = if (RuntimeConfig.backendBaseUrl.isBlank()) null else PlatformBackend.projection()
    } finally {
        projectionLoading.value = false
        projectionFetchInFlight.value = false
    }
}
