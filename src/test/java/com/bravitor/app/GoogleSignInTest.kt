/*
 * Drives Google sign-in under Robolectric. The rules start in order: the backend, then the
 * GoogleSignInStandIn rule, then the activity. Each test accepts the terms and taps Continue with
 * Google, while the answer and request count of GoogleSignInStandIn set and check what the picker
 * did.
 */
package com.bravitor.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import signin.GoogleSignInStandIn

@RunWith(AndroidJUnit4::class)
class GoogleSignInTest {
    private val backend = BackendRule()
    private val google = GoogleSignInStandIn()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(google).around(compose)

    private fun continueWithGoogle() {
        compose.tap("I accept the Terms and Privacy Policy")
        compose.tap("Continue with Google")
    }

    @Test
    fun newGoogleUserPassesConsentToOnboarding() {
        continueWithGoogle()
        compose.tap("Agree and continue")
        compose.waitForText("Choose a conversation to practise")
    }

    // A phone-sized screen, so that the settings' account buttons are on screen to tap.
    @Config(qualifiers = "w411dp-h891dp")
    @Test
    fun returningGoogleUserReachesMainAndDeletesTheAccountAfterConfirmingWithGoogle() {
        // Signing in once through the API first makes the account exist, so the app's sign-in is a
        // returning user's.
        val earlier = encodeJsonObject(mapOf("identity_token" to google.idToken("web-client", null), "authorization_code" to "code"))
        request("POST", "${backend.url}/v1/auth/google", earlier, bearerToken = null)
        continueWithGoogle()
        compose.tap("Agree and continue")
        compose.tap("Settings")
        compose.tap("Delete account")
        compose.waitForText("account has been deleted.")
        // One picker request signs in; the second confirms the deletion.
        assertEquals("the picker is shown again to confirm the deletion", 2, google.requests)
    }

    @Test
    fun cancelledPickerLeavesTheUserOnSignUpWithNoMessage() {
        google.answer = GoogleSignInStandIn.Answer.CANCEL
        continueWithGoogle()
        // The extra matcher waits until the picker has answered once, so the enabled button seen
        // is the state after cancelling, not before the tap.
        compose.waitFor(hasText("Continue with Google") and isEnabled() and SemanticsMatcher("picker answered") { google.requests == 1 })
        // Only the button mentions Google, so no error message is shown.
        compose.onAllNodes(hasText("Google", substring = true)).assertCountEquals(1)
    }

    @Test
    fun noAccountShowsItsMessage() {
        google.answer = GoogleSignInStandIn.Answer.NO_ACCOUNT
        continueWithGoogle()
        compose.waitForText("No Google account is available on this device.")
    }
}
