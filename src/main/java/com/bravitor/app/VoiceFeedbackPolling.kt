/*
 * Polls the backend for one rehearsal's feedback status and reports the outcome through one of
 * three callbacks: onReady, onFailed or onTimeout. It polls every 2.5 seconds, up to 48 times.
 * Only one poll loop exists at a time, because start cancels the previous job and cancel stops the
 * current one. A cancelled loop calls none of the callbacks.
 */
package com.bravitor.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object VoiceFeedbackPolling {
    /**
     * SupervisorJob means a crashed poll does not cancel the shared scope for later starts.
     * Dispatchers.Main runs the callbacks on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null

    fun start(
        rehearsalId: String,
        callEnded: Boolean = false,
        onReady: (FeedbackResult) -> Unit,
        onFailed: (RehearsalStatus) -> Unit,
        onTimeout: () -> Unit,
    ) {
        // Stops any earlier loop so two rehearsals cannot both deliver callbacks.
        job?.cancel()
        job = scope.launch {
            var networkFailures = 0
            // There are 48 attempts, each followed by a 2.5 s delay, so onTimeout fires after
            // roughly 120 s.
            repeat(48) { attempt ->
                // Only the first poll after a finished call asks the backend to complete it.
                val status = runCatching {
                    PlatformBackend.feedbackStatus(rehearsalId, callEnded = callEnded && attempt == 0)
                }.onSuccess { networkFailures = 0 }.getOrElse {
                    // Rethrowing lets cancel() end the loop instead of counting cancellation as a
                    // network failure.
                    if (it is CancellationException) throw it
                    networkFailures += 1
                    null
                }
                when {
                    // Six failed calls in a row end polling, which is about 12.5 s of unreachable
                    // backend. Fewer failures fall through to another attempt.
                    status == null && networkFailures >= 6 -> {
                        onFailed(
                            RehearsalStatus(
                                rehearsalId = rehearsalId,
                                state = RehearsalStatusState.FAILED,
                                errorCode = "network_unavailable",
                                errorMessage = "We couldn’t reach your debrief. Check your connection and retry.",
                                transcriptAvailable = true,
                            ),
                        )
                        return@launch
                    }
                    status?.state == RehearsalStatusState.READY && status.feedback != null -> {
                        onReady(status.feedback)
                        return@launch
                    }
                    // A READY status with null feedback is reported as a failure with a replaced
                    // message.
                    status?.state == RehearsalStatusState.READY -> {
                        onFailed(
                            status.copy(
                                errorMessage = "Feedback was returned without a valid result.",
                            ),
                        )
                        return@launch
                    }
                    status?.state == RehearsalStatusState.FAILED -> {
                        onFailed(status)
                        return@launch
                    }
                    else -> Unit
                }
                delay(2_500)
            }
            // This is reached only if no poll returned READY, FAILED or six straight failures.
            onTimeout()
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
    }
}
