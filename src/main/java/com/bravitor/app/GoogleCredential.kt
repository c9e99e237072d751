/*
 * Carries the ID token and server auth code returned by sign-in.
 */
package com.bravitor.app

class GoogleCredential(val idToken: String, val serverAuthCode: String)
