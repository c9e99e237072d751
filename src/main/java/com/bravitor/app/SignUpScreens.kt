/*
 * Renders three Compose screens for getting a user in: a centred waiting view while a stored
 * session is checked, the sign-up page, and the data-sharing consent page. None of them keeps
 * state of its own. The caller passes every flag, message and callback and recomposes them as its
 * state changes. On the sign-up page, each provider button is enabled only when the caller has
 * switched that method on, the terms are accepted and no sign-in is under way, so a caller must
 * report isSigningIn to block a second tap.
 */
package com.bravitor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Offers no action at all: a rotating logo over one status line, centred within the space left by
 * the system bars.
 */
@Composable
fun AuthenticationLoadingScreen() {
    // systemBarsPadding comes before padding, so the 24 dp margin is added inside the bar insets
    // rather than overlapping them.
    Box(Modifier.fillMaxSize().systemBarsPadding().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            RotatingLogoMark(Modifier.size(56.dp))
            Text("Checking your session…", style = MaterialTheme.typography.bodyMedium, color = SteadyColors.MutedInk)
        }
    }
}

/**
 * Method loading, method error and the "unavailable" note are drawn independently from their
 * parameters, so the caller decides which combinations can occur. The three provider buttons are
 * always drawn and only change their enabled state.
 */
@Composable
fun SignUpScreen(
    hasAcceptedTerms: Boolean,
    onAcceptedChange: (Boolean) -> Unit,
    notice: String?,
    appleEnabled: Boolean,
    googleEnabled: Boolean,
    anonymousEnabled: Boolean,
    isLoadingMethods: Boolean,
    methodsError: String?,
    unavailableMessage: String,
    isSigningIn: Boolean,
    signInError: String?,
    onApple: () -> Unit,
    onGoogle: () -> Unit,
    onAnonymous: () -> Unit,
    onRetryMethods: () -> Unit,
) {
    // For example, hasAcceptedTerms = true with isSigningIn = true gives false, which greys out
    // all three buttons during a sign-in, even the methods that are switched on.
    val canTap = hasAcceptedTerms && !isSigningIn
    // verticalScroll sits before the inner padding, so the margin scrolls with the content. The
    // page can outgrow the screen once a notice, a method error and a sign-in error are all shown.
    Column(
        Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        LogoMark(Modifier.size(64.dp).revealOnEnter(0))
        SteadyWordmark(Modifier.height(28.dp).revealOnEnter(1))
        Text(
            "Rehearse the conversations that matter, out loud, before they happen.",
            style = MaterialTheme.typography.bodyLarge,
            color = SteadyColors.MutedInk,
            textAlign = TextAlign.Center,
        )
        // A null notice draws nothing. A notice uses the Warm colour, while both kinds of error
        // below use Rust.
        notice?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = SteadyColors.Warm, textAlign = TextAlign.Center) }
        Spacer(Modifier.height(8.dp))
        // The whole row, label included, toggles acceptance and is announced as a checkbox. The
        // Checkbox gets a null onCheckedChange, so it takes no clicks of its own, and a tap flips
        // the value once through the row.
        Row(
            Modifier.fillMaxWidth()
                .toggleable(value = hasAcceptedTerms, role = Role.Checkbox, onValueChange = onAcceptedChange),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = hasAcceptedTerms, onCheckedChange = null)
            Spacer(Modifier.size(12.dp))
            Text("I accept the Terms and Privacy Policy", style = MaterialTheme.typography.bodyMedium)
        }
        if (isLoadingMethods) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.size(10.dp))
                Text("Loading sign-in options…", style = MaterialTheme.typography.bodyMedium, color = SteadyColors.MutedInk)
            }
        }
        // A method error comes with a retry button. The caller's onRetryMethods is expected to
        // reload the methods and clear this error.
        methodsError?.let { error ->
            Text(error, style = MaterialTheme.typography.bodyMedium, color = SteadyColors.Rust, textAlign = TextAlign.Center)
            OutlinedButton(onClick = onRetryMethods) { Text("Try again") }
        }
        // Example: loading finished, no error and all three methods off shows unavailableMessage.
        // If methodsError is set instead, this note stays hidden so the error and its retry stand
        // alone.
        if (!isLoadingMethods && methodsError == null && !appleEnabled && !googleEnabled && !anonymousEnabled) {
            Text(unavailableMessage, style = MaterialTheme.typography.bodyMedium, color = SteadyColors.MutedInk, textAlign = TextAlign.Center)
        }
        Button(onClick = onApple, enabled = appleEnabled && canTap, modifier = Modifier.fillMaxWidth()) {
            Text("Continue with Apple")
        }
        Button(onClick = onGoogle, enabled = googleEnabled && canTap, modifier = Modifier.fillMaxWidth()) {
            Text("Continue with Google")
        }
        OutlinedButton(onClick = onAnonymous, enabled = anonymousEnabled && canTap, modifier = Modifier.fillMaxWidth()) {
            Text("Continue without an account")
        }
        // The signing-in row and signInError are independent, so an error from a previous attempt
        // stays visible during a new attempt unless the caller clears it.
        if (isSigningIn) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.size(10.dp))
                Text("Signing you in…", style = MaterialTheme.typography.bodyMedium, color = SteadyColors.MutedInk)
            }
        }
        signInError?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = SteadyColors.Rust, textAlign = TextAlign.Center) }
    }
}

/**
 * Has a single way forward and no decline. What agreeing records, and where the app goes next, is
 * left entirely to onAccept.
 */
@Composable
fun DataSharingConsentScreen(onAccept: () -> Unit) {
    Column(
        Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        LogoMark(Modifier.size(48.dp))
        Text("Before you practise", style = MaterialTheme.typography.displaySmall)
        Text(
            "To give you feedback, the transcript of each rehearsal is sent to our service, which uses it to produce your feedback and notes.",
            style = MaterialTheme.typography.bodyLarge,
            color = SteadyColors.MutedInk,
        )
        Text(
            "Your feedback and the patterns drawn from it are kept with your account so the next practice can build on them. You can delete your account and its data at any time in settings.",
            style = MaterialTheme.typography.bodyLarge,
            color = SteadyColors.MutedInk,
        )
        Spacer(Modifier.height(8.dp))
        Button(onClick = onAccept, modifier = Modifier.fillMaxWidth()) { Text("Agree and continue") }
    }
}
