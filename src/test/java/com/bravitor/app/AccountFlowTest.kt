/*
 * Runs MainActivity end to end against a Python backend script started as a child process,
 * covering start-up, sign-in, sign-out, account deletion, session expiry and system back. A test
 * starts the script with standIn, which publishes the script's URL through the backendBaseUrl
 * system property. The test then launches the activity and drives Compose through text-based
 * helpers. Device state is checked by reading the two shared-preference files directly. In-memory
 * singletons are reset before each test, and the activity and every started process are torn down
 * after it, so no state carries from one test to the next.
 */
package com.bravitor.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.ServerSocket
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Start-up, sign-in and the account actions, driven through MainActivity against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
class AccountFlowTest {
    /**
     * The empty rule attaches to whatever Compose content the activity sets, because
     * ActivityScenario starts the activity rather than the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Holds every process started in the test, so stop() and the mid-test restarts can end all of
     * them.
     */
    private val standIns = mutableListOf<Process>()
    private var activity: ActivityScenario<MainActivity>? = null
    private lateinit var url: String
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Holds the raw JSON that SecureSessionStorage writes, and null when no session is on the
     * device; mode 0 is MODE_PRIVATE.
     */
    private val stored get() = context.getSharedPreferences("auth_session", 0).getString("session", null)
    /**
     * An absent key reads as false, so a cleared preference file counts as no consent.
     */
    private val consent get() = context.getSharedPreferences("steady_voice", 0).getBoolean("data_sharing_consent", false)

    @Before
    fun freshDevice() {
        installManifestProviders()
        // A new process starts with nothing in memory; objects outlive tests in this JVM.
        AuthSessionStore.clear()
        // Resets the invalidation count to 0, so invalidations raised in an earlier test are not
        // seen as pending.
        SessionInvalidationEvents.consume()
    }

    @After
    fun stop() {
        // The activity is null when a test never launched one.
        activity?.close()
        standIns.forEach { it.destroy(); it.waitFor() }
    }

    private fun standIn(vararg arguments: String) {
        // Port 0 lets the script pick a free port. The test's own arguments come after it, which
        // is how the first test adds a second --port. user.dir makes the relative script path
        // resolve, and the script's errors go to the test output.
        val process = ProcessBuilder(listOf("python3", "stubs/backend/server.py", "--port", "0") + arguments)
            .directory(File(System.getProperty("user.dir"))).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        standIns += process
        // Blocks until the script prints its first line, expected as "listening on <url>". That
        // URL serves both the test's direct requests and the property the app is launched with.
        url = process.inputStream.bufferedReader().readLine().removePrefix("listening on ").trim()
        System.setProperty("backendBaseUrl", url)
    }

    private fun launch() {
        // Closes any earlier activity first, so relaunching stands in for a cold start with only
        // one MainActivity alive.
        activity?.close()
        activity = ActivityScenario.launch(MainActivity::class.java)
    }

    /** A returning user's device: an anonymous session and, unless told otherwise, consent. */
    private fun storedSession(withConsent: Boolean = true): String {
        // Gets an anonymous session straight from the backend rather than through the UI, stores
        // it, and returns its token so a test can act as that user. The !! fails the test if the
        // reply cannot be parsed.
        AuthSessionStore.attachHost(context)
        val session = parseServerSessionResponse(request("POST", "$url/v1/auth/anonymous", """{"terms_accepted":true}""", null))!!
        AuthSessionStore.setSession(session)
        context.getSharedPreferences("steady_voice", 0).edit().putBoolean("data_sharing_consent", withConsent).commit()
        return session.sessionToken
    }

    /**
     * "See all conversations" is the text the tests wait for as the sign of reaching home with a
     * restored session.
     */
    private fun signedIn(): String = storedSession().also { launch(); compose.waitForText("See all conversations") }

    /**
     * Activates a control that may sit below the fold of its page, as accessibility does (scrolling
     * there needs frames the hand-driven clock does not give).
     */
    private fun scrollTap(text: String) {
        // A semantics click needs no on-screen position. The 100 ms advance then lets the
        // hand-driven clock process what the click changed.
        compose.waitFor(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.mainClock.advanceTimeBy(100)
    }

    /** System back; true when it fell through to the platform, which finishes the activity. */
    private fun back(): Boolean {
        var finishing = false
        // onActivity runs on the main thread. isFinishing is read right after dispatching back, so
        // it is true only when no in-app callback took the press.
        activity!!.onActivity { it.onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
        compose.mainClock.advanceTimeBy(100)
        return finishing
    }

    @Test
    fun firstLaunchShowsTheErrorThenTheBackendsOptionsOnRetryOrANoteWhenThereAreNone() {
        // Takes a free port and releases it, so the first launch points at a port with nothing
        // listening. The script is then started on that same port, which lets Try again reach it.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("backendBaseUrl", "http://127.0.0.1:$port")
        launch()
        compose.waitForText("Sign-in options could not be reached")
        standIn("--methods", "anonymous,apple", "--port", "$port")
        compose.tap("Try again")
        compose.tap("I accept the Terms and Privacy Policy")
        compose.waitFor(hasText("Continue without an account") and isEnabled())
        compose.onNodeWithText("Sign-in options could not be reached", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Continue with Google").assertIsNotEnabled()
        // Apple is on at the backend, but Android leaves it to the iOS app.
        compose.onNodeWithText("Continue with Apple").assertIsNotEnabled()
        // Ends the first backend before starting one with an empty method list. The relaunch loads
        // the options afresh, giving the all-off case.
        standIns.forEach { it.destroy(); it.waitFor() }
        standIn("--methods", "")
        launch()
        compose.waitForText("No sign-in method is enabled on this service.")
    }

    @Test
    fun anonymousSignInPassesConsentToOnboardingAndTheNextLaunchRestoresIt() {
        standIn()
        launch()
        compose.tap("I accept the Terms and Privacy Policy")
        compose.tap("Continue without an account")
        compose.waitForText("Before you practise")
        compose.tap("Agree and continue")
        compose.waitForText("Choose a conversation to practise")
        // Fails the test if nothing was stored, and checks that the saved JSON holds the in-memory
        // token.
        val session = stored!!
        assertTrue(session.contains(AuthSessionStore.sessionToken!!))
        assertTrue(consent)
        // The next launch is a new process: only what the device stored is left.
        activity!!.close()
        // Simulates a new process: memory is cleared and only the saved JSON is written back
        // before launching.
        AuthSessionStore.clear()
        context.getSharedPreferences("auth_session", 0).edit().putString("session", session).commit()
        launch()
        compose.waitForText("See all conversations")
    }

    @Test
    fun aStoredSessionTheBackendRejectsStartsAtSignUp() {
        standIn()
        // Signs the stored session out at the backend before the app starts, so the app has to
        // meet a rejection at start-up and delete what it stored.
        request("POST", "$url/v1/auth/sign-out", null, storedSession())
        launch()
        compose.waitForText("Continue without an account")
        assertNull(stored)
    }

    @Test
    fun aSessionWithinThirtySecondsOfItsExpiryIsNotUsed() {
        AuthSessionStore.attachHost(context)
        // Needs no backend. Each call stores a session expiring after the given number of seconds
        // and reads the token back: 20 gives null, 90 gives "t90".
        fun tokenExpiringIn(seconds: Long) = AuthSessionStore.run {
            setSession(ServerSessionResponse("u", "t$seconds", Instant.now().plusSeconds(seconds).toString(), false))
            sessionToken
        }
        assertNull(tokenExpiringIn(20))
        assertEquals("t90", tokenExpiringIn(90))
    }

    @Test
    fun signOutReachesSignUpWithTheConsentCleared() {
        standIn()
        signedIn()
        compose.tap("Settings")
        scrollTap("Sign out")
        compose.waitForText("You’ve been signed out.")
        assertFalse(consent)
        assertNull(stored)
    }

    @Test
    fun aFailingSignOutKeepsTheUserSignedInWithTheMessage() {
        standIn()
        signedIn()
        // Killing the backend after sign-in makes the sign-out request fail. The device must then
        // keep both the session and the consent.
        standIns.forEach { it.destroy(); it.waitFor() }
        compose.tap("Settings")
        scrollTap("Sign out")
        compose.waitForText("We couldn’t securely sign you out")
        compose.waitFor(hasText("Sign out") and isEnabled())
        assertTrue(consent)
        assertNotNull(stored)
    }

    @Test
    fun deletingAnAnonymousAccountDeletesIt() {
        standIn()
        val token = signedIn()
        compose.tap("Settings")
        scrollTap("Delete account")
        compose.waitForText("Your Steady account has been deleted.")
        assertFalse(consent)
        assertNull(stored)
        // The old token must now get a 401. The cast fails the test if there was no exception or
        // one of another type.
        val refused = runCatching { request("GET", "$url/v1/auth/session", null, token) }.exceptionOrNull()
        assertEquals(401, (refused as BackendHttpException).statusCode)
    }

    @Test
    fun aSessionTheBackendEndsSendsTheAppToSignUp() {
        standIn()
        // Ends the session at the backend while the app sits at home. The test expects the next
        // navigation, to Growth, to land on sign-up with consent and the stored session cleared.
        request("POST", "$url/v1/auth/sign-out", null, signedIn())
        compose.tap("Growth")
        compose.waitForText("Continue without an account")
        assertFalse(consent)
        assertNull(stored)
    }

    @Test
    fun systemBackFollowsEachDestination() {
        standIn()
        storedSession(withConsent = false)
        launch()
        compose.waitForText("Before you practise")
        assertFalse(back())
        compose.tap("Agree and continue")
        compose.tap("Growth")
        compose.waitForText("Score")
        assertFalse(back())
        scrollTap("See all conversations")
        scrollTap("Create your own")
        compose.waitForText("Create your own scenario")
        assertFalse(back())
        compose.waitForText("All conversations")
        assertFalse(back())
        compose.waitForText("See all conversations")
        scrollTap("Ask for a raise")
        compose.waitForText("Start rehearsal")
        assertFalse(back())
        compose.waitForText("See all conversations")
        assertTrue(back())
    }
}
