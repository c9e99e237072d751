package com.bravitor.app

/**
 * The identity providers a person can sign in with.
 */
enum class SignInProvider { APPLE, GOOGLE }
