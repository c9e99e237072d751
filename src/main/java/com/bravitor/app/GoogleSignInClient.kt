/*
 * Exposes Google sign-in as one suspend call that hands off to PlatformSignIn.
 */
package com.bravitor.app

import android.content.pm.PackageManager
import java.io.IOException
import org.json.JSONException

object GoogleSignInClient {
    @Throws(
        PackageManager.NameNotFoundException::class,
        GoogleSignInCancelledException::class,
        IOException::class,
        JSONException::class,
    )
    suspend fun requestCredential(): GoogleCredential = PlatformSignIn.requestCredential()
}
