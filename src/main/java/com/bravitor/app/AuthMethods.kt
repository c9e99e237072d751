package com.bravitor.app

/** Available sign-in methods; each defaults to unavailable. */
data class AuthMethods(
    val appleSignIn: Boolean = false,
    val googleSignIn: Boolean = false,
    val anonymousSession: Boolean = false,
)
