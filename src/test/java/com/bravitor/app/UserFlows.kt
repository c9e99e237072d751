package com.bravitor.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performSemanticsAction
import java.net.HttpURLConnection
import java.net.URL

/** Clicks an enabled control through its semantics (performScrollTo waits for an idle the sky never gives). */
fun ComposeTestRule.press(text: String) {
    // waitFor keeps polling until the control is also enabled, so a button enabled late (after a
    // checkbox) is waited for, not missed.
    waitFor(hasText(text) and hasClickAction() and isEnabled()).performSemanticsAction(SemanticsActions.OnClick)
    // Gives the screen 100 ms of frame time to react before the next step looks at it.
    mainClock.advanceTimeBy(100)
}

/** Anonymous sign-in through consent, as a new user does. */
fun ComposeTestRule.signInToOnboarding() {
    press("I accept the Terms and Privacy Policy")
    press("Continue without an account")
    press("Agree and continue")
    waitForText("Choose a conversation to practise")
}

fun ComposeTestRule.signInToMain() {
    signInToOnboarding()
    press("Get started")
    press("Continue")
    waitForText("See all conversations")
}

/** Calls the backend stand-in with the app's session, as another device of the user would. */
fun BackendRule.api(method: String, path: String, body: String? = null): String {
    val connection = URL(url + path).openConnection() as HttpURLConnection
    connection.requestMethod = method
    // Uses whatever session the app holds now, so the app must have signed in first.
    connection.setRequestProperty("Authorization", "Bearer ${AuthSessionStore.sessionToken}")
    body?.let { text -> connection.doOutput = true; connection.outputStream.use { it.write(text.toByteArray()) } }
    // HttpURLConnection throws on an error status when the body is read, so a failing call fails
    // the test.
    return connection.inputStream.bufferedReader().use { it.readText() }
}

/** A rehearsal of [scenarioId] that has ended and whose feedback is ready. */
fun BackendRule.finishRehearsal(scenarioId: String) {
    // nanoTime keeps ids apart between calls in one JVM.
    val id = "test-" + System.nanoTime()
    api("POST", "/v1/rehearsals/token", """{"rehearsal_id":"$id","scenario_id":"$scenarioId"}""")
    api("GET", "/v1/rehearsals/$id?ended=1")
    // Polls for about 10 s (100 × 100 ms). Any "ready" string in the body counts.
    repeat(100) {
        if ("\"ready\"" in api("GET", "/v1/rehearsals/$id")) return
        Thread.sleep(100)
    }
    error("Feedback for $id never became ready")
}
