/*
 * Thrown to mark a sign-in the user cancelled, not a failure.
 */
package com.bravitor.app

class GoogleSignInCancelledException : Exception()
