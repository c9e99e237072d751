/*
 * Forwards a host object and its callbacks to the preference, display-name, voice-session and
 * sign-in singletons, and keeps the trimmed sign-in web client id. detach reaches only the session
 * and sign-in objects.
 */
package com.bravitor.app

/**
 * Attaches Android-only runtime dependencies (preferences, voice session, sign-in) to a host.
 */
object NativeVoiceSessionBridge {
    var googleWebClientId: String = ""
        private set

    fun attachGoogleSignIn(webClientId: String?) {
        // Null becomes empty, so the field is never null.
        googleWebClientId = webClientId?.trim().orEmpty()
    }

    fun attach(host: Any?, backendBaseUrl: String? = null) {
        VoicePreferences.initialize(host)
        DisplayName.initialize(host)
        // A null or blank URL leaves RuntimeConfig.backendBaseUrl unchanged.
        backendBaseUrl?.trim()?.takeIf { it.isNotBlank() }?.let {
            RuntimeConfig.backendBaseUrl = it
        }
        PlatformVoiceSession.attachHost(host)
        PlatformSignIn.attachHost(host)
    }

    fun permissionResult(granted: Boolean) {
        PlatformVoiceSession.onPermissionResult(granted)
    }

    fun activityResult(requestCode: Int, resultCode: Int, data: Any?) {
        PlatformSignIn.onActivityResult(requestCode, resultCode, data)
    }

    fun detach(host: Any?) {
        PlatformVoiceSession.detachHost(host)
        PlatformSignIn.detachHost(host)
    }
}
