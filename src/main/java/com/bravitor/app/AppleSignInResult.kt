package com.bravitor.app

/** Outcome of an Apple authorization attempt. */
data class AppleSignInResult(
    val succeeded: Boolean,
    val cancelled: Boolean = false,
    val message: String? = null,
    val isNewUser: Boolean = false,
    internal val reauthPayload: String? = null,
)
