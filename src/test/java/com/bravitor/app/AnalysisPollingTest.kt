/*
 * Drives pollAnalysis against an in-process JDK HttpServer that answers from a queue of scripted
 * JSON bodies, then checks the state values the polling leaves behind. The main dispatcher is
 * swapped for one on a shared TestCoroutineScheduler, so waits between polls pass in virtual time
 * while the HTTP calls run on real threads. poll() queues the bodies, starts polling and advances
 * the clock until pending turns false. tearDown cancels polling, restores the dispatcher, stops
 * the server and flushes the main looper, in that order.
 */
package com.bravitor.app

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Analysis polling against a scripted backend, on a virtual clock for the 2.5 s waits; plain JVM.
 */
@RunWith(AndroidJUnit4::class) // needs no Android; see RehearsalTestBase for why it runs in the sandbox
@OptIn(ExperimentalCoroutinesApi::class)
class AnalysisPollingTest {
    private val scheduler = TestCoroutineScheduler()
    private val answers = ArrayDeque<String>()
    /**
     * Synchronized because server threads append to it while the test thread reads it.
     */
    private val asked = Collections.synchronizedList(mutableListOf<String>())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            asked += exchange.requestURI.toString()
            // Bodies are served in order, but the last one repeats for every later request. A
            // single "processing" body therefore covers a wait of any length.
            val body = synchronized(answers) { if (answers.size > 1) answers.removeFirst() else answers.first() }.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * These holders are the state pollAnalysis writes. Their starting values describe rehearsal r1
     * just ended and shown as ANALYZING.
     */
    private val pending = mutableStateOf(true)
    private val rehearsalId = mutableStateOf<String?>("r1")
    private val error = mutableStateOf<String?>(null)
    private val canRetry = mutableStateOf(false)
    private val feedback = mutableStateOf<FeedbackResult?>(null)
    private val justEnded = mutableStateOf(true)
    private val destination = mutableStateOf(AppDestination.ANALYZING)

    @Before
    fun setUp() {
        Dispatchers.setMain(StandardTestDispatcher(scheduler))
        // The port is the one the OS gave the server when it was created.
        RuntimeConfig.backendBaseUrl = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun tearDown() {
        // Cancelling first keeps a polling coroutine from outliving the restored main dispatcher.
        VoiceFeedbackPolling.cancel()
        Dispatchers.resetMain()
        server.stop(0)
        // Compose state was written here: let Compose's snapshot dispatch run before the sandbox
        // resets the main looper, or the next Compose test never sees the app idle.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * extra is pasted raw inside the object, so it has to begin with a comma.
     */
    private fun status(state: String, extra: String = "") = """{"rehearsal_id":"r1","status":"$state","transcript_available":true$extra}"""

    private fun poll(vararg bodies: String) {
        answers += bodies
        pollAnalysis(pending, rehearsalId, error, canRetry, feedback, justEnded, destination, destination)
        // A 30 s wall-clock guard. Each pass moves virtual time by one 2.5 s wait, runs what is
        // due, and sleeps 2 ms so the HTTP thread can answer. The 48-request timeout thus spans
        // about 117.5 virtual seconds but little real time.
        val deadline = System.currentTimeMillis() + 30_000
        while (pending.value) {
            check(System.currentTimeMillis() < deadline) { "Polling did not finish" }
            scheduler.advanceTimeBy(2_500)
            scheduler.runCurrent()
            Thread.sleep(2)
        }
    }

    @Test
    fun readyFeedbackEndsTheAnalysisAndWithdrawsAnEarlierRetryOffer() {
        // Set beforehand so the test can show that a ready result clears it.
        canRetry.value = true
        val scores = """"overall_score":70,"clarity":71,"composure":72,"curiosity":73,"commitment":74"""
        val notes = """"what_landed":"a","try_next":"b","line_to_keep":"c","personal_feedback":"d""""
        poll(status("processing"), status("ready", ""","feedback":{$scores,$notes}"""))
        assertEquals(FeedbackResult(70, 71, 72, 73, 74, "a", "b", "c", "d"), feedback.value)
        assertEquals(listOf(false, false, null, AppDestination.FEEDBACK), listOf(canRetry.value, justEnded.value, error.value, destination.value))
        // Only the first request carries ended=1; the later ones do not.
        assertEquals(listOf("/v1/rehearsals/r1?ended=1", "/v1/rehearsals/r1"), asked)
    }

    @Test
    fun readyWithoutFeedbackIsAFailureThatCanBeRetried() {
        poll(status("ready"))
        assertEquals(listOf("Feedback was returned without a valid result.", true, null), listOf(error.value, canRetry.value, feedback.value))
    }

    @Test
    fun anEntitlementRefusalCannotBeRetried() {
        poll(status("failed", ""","error_code":"feedback_entitlement_unavailable","error_message":"No debriefs left""""))
        assertEquals(listOf("No debriefs left", false, AppDestination.FEEDBACK), listOf(error.value, canRetry.value, destination.value))
    }

    @Test
    fun aDebriefThatNeverArrivesTimesOutAfter48PollsWithARetry() {
        // The one repeated "processing" body keeps the debrief pending until polling gives up
        // after 48 requests.
        poll(status("processing"))
        assertEquals(48, asked.size)
        assertEquals(listOf("Feedback is taking longer than expected. You can retry this rehearsal.", true), listOf(error.value, canRetry.value))
    }

    @Test
    fun aBlankRehearsalIdEndsTheAnalysisWithAnError() {
        // A blank id must end the analysis before any request is made.
        rehearsalId.value = " "
        poll()
        assertEquals(listOf("We couldn’t connect this rehearsal to your account. Please try again.", AppDestination.FEEDBACK), listOf(error.value, destination.value))
        assertEquals(emptyList<String>(), asked)
    }

    @Test
    fun aRefusedRetryLeavesTheUserOnFeedbackWithAMessage() {
        pending.value = false
        destination.value = AppDestination.FEEDBACK
        // runBlocking because retryFeedbackAction suspends. pending must stay false, since the
        // refusal does not restart polling.
        runBlocking { retryFeedbackAction("r1", error, pending, destination) } // no session: the backend is not asked
        assertEquals(listOf("We couldn’t retry this debrief. Check your connection or rehearse again.", false, AppDestination.FEEDBACK), listOf(error.value, pending.value, destination.value))
    }
}
