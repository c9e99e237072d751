/*
 * Top-level Compose UI that keeps all app-wide state in remembered MutableState holders and picks
 * the visible screen from a single AppDestination value. Keyed LaunchedEffects do the background
 * work: restoring the session, loading sign-in methods, custom scenarios and the catalog, watching
 * for expiry and invalidation, polling analysis and loading the projection. They receive the state
 * holders themselves, so they can write results back after suspending. Screen callbacks change the
 * destination directly or launch helper coroutines in a composition-bound scope. A back handler
 * maps each destination to its predecessor, AnimatedContent crossfades between screens, and a
 * display-name dialog sits above everything.
 */
package com.bravitor.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlin.random.Random
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry point that runs SteadyApp with its default start destination and tab.
 */
@Composable
fun App() {
    SteadyApp()
}

/**
 * The two parameters only seed remembered state on the first composition, because the remember
 * calls have no keys, so later changes to the arguments are ignored. initialDestination is also
 * handed to restoreSessionAndRoute once at start-up.
 */
@Suppress("LongMethod", "CyclomaticComplexMethod")
@Composable
internal fun SteadyApp(
    initialDestination: AppDestination = AppDestination.SIGN_UP,
    initialTab: MainTab = MainTab.HOME
) {
    SteadyTheme {
        // Sign-up is shown behind a loading screen until the start-up check has run.
        val destinationState = remember {
            // Example: a SIGN_UP start becomes AUTHENTICATING, while a MAIN start stays MAIN.
            mutableStateOf(
                if (initialDestination == AppDestination.SIGN_UP) {
                    AppDestination.AUTHENTICATING
                } else {
                    initialDestination
                }
            )
        }
        // Most values are kept as both a State object and a delegated var. The UI lambdas read and
        // write the var, and the suspend helpers receive the State object so they see and change
        // the same value after suspending.
        var destination by destinationState
        var selectedTab by remember { mutableStateOf(initialTab) }
        // Catalog and custom scenarios are held separately and concatenated on each recomposition,
        // catalog first.
        val catalogScenariosState = remember { mutableStateOf<List<Scenario>>(emptyList()) }
        var catalogScenarios by catalogScenariosState
        val customScenariosState = remember { mutableStateOf<List<Scenario>>(emptyList()) }
        var customScenarios by customScenariosState
        val syncedSessionTokenState = remember { mutableStateOf<String?>(null) }
        var syncedSessionToken by syncedSessionTokenState
        val customScenarioDescriptionState = remember { mutableStateOf("") }
        var customScenarioDescription by customScenarioDescriptionState
        val customScenarioGoalState = remember { mutableStateOf("") }
        var customScenarioGoal by customScenarioGoalState
        // A new id is generated whenever the description or goal changes and when the session
        // ends. The id is read at submit time, so resubmitting unchanged text sends the same id
        // again.
        val customScenarioRequestIdState = remember { mutableStateOf(newCustomScenarioRequestId()) }
        var customScenarioRequestId by customScenarioRequestIdState
        val isGeneratingCustomScenarioState = remember { mutableStateOf(false) }
        var isGeneratingCustomScenario by isGeneratingCustomScenarioState
        val customScenarioErrorState = remember { mutableStateOf<String?>(null) }
        var customScenarioError by customScenarioErrorState
        val syncErrorState = remember { mutableStateOf<String?>(null) }
        var syncError by syncErrorState
        val isSyncingState = remember { mutableStateOf(false) }
        var isSyncing by isSyncingState
        // Counter that only serves as an effect key. The retry callback passed to MainShell
        // increments it, which restarts the custom-scenario load for the same token.
        var syncAttempt by remember { mutableStateOf(0) }
        // Set to the screen that opened the custom-scenario editor (MAIN or ALL_CONVERSATIONS),
        // and used by both back and close to return there.
        var customScenarioReturnDestination by remember { mutableStateOf(AppDestination.MAIN) }
        val isCustomScenarioSelectionState = remember { mutableStateOf(false) }
        var isCustomScenarioSelection by isCustomScenarioSelectionState
        val selectedScenarioState = remember { mutableStateOf<Scenario?>(null) }
        var selectedScenario by selectedScenarioState
        val startedFromOnboardingState = remember { mutableStateOf(false) }
        var startedFromOnboarding by startedFromOnboardingState
        // Requires CounterpartProfiles.all to be non-empty, because first() throws otherwise. It
        // is replaced through CounterpartProfiles.choose whenever a scenario is picked.
        val counterpartState = remember { mutableStateOf(CounterpartProfiles.all.first()) }
        var counterpart by counterpartState
        // Gates every sign-in action. It starts false and is handed to the sign-out, delete and
        // invalidation helpers.
        val hasAcceptedTermsState = remember { mutableStateOf(false) }
        var hasAcceptedTerms by hasAcceptedTermsState
        // Starts false on every launch. restoreSessionAndRoute gets its holder, and the consent
        // screen sets it to true and persists that.
        val hasDataSharingConsentState = remember { mutableStateOf(false) }
        var hasDataSharingConsent by hasDataSharingConsentState
        // The destination the consent screen continues to once the user agrees.
        var pendingConsentDestination by remember { mutableStateOf(AppDestination.MAIN) }
        // Routes through the consent screen first when data sharing has not been agreed to yet.
        val navigateWithConsent: (AppDestination) -> Unit = remember {
            { next ->
                if (hasDataSharingConsent) {
                    // The lambda is built once, but the delegated vars it captures are backed by
                    // the State objects, so each call reads the current consent value rather than
                    // the value from when it was created.
                    destination = next
                } else {
                    pendingConsentDestination = next
                    destination = AppDestination.DATA_SHARING_CONSENT
                }
            }
        }
        // Clears consent both in memory and in storage. It is passed to sign-out, account deletion
        // and session invalidation, so all three drop consent the same way.
        val revokeDataSharingConsent: () -> Unit = remember {
            {
                hasDataSharingConsent = false
                VoicePreferenceStorage.saveDataSharingConsent(false)
            }
        }
        // Holds default AuthMethods until loadAuthMethods finishes. Because isLoadingAuthMethods
        // starts true, every sign-in button stays disabled until then.
        val authMethodsState = remember { mutableStateOf(AuthMethods()) }
        var authMethods by authMethodsState
        val isLoadingAuthMethodsState = remember { mutableStateOf(true) }
        var isLoadingAuthMethods by isLoadingAuthMethodsState
        val authMethodsErrorState = remember { mutableStateOf<String?>(null) }
        var authMethodsError by authMethodsErrorState
        var authMethodsAttempt by remember { mutableStateOf(0) }
        val signUpNoticeState = remember { mutableStateOf<String?>(null) }
        var signUpNotice by signUpNoticeState
        val isSigningInState = remember { mutableStateOf(false) }
        var isSigningIn by isSigningInState
        val signInErrorState = remember { mutableStateOf<String?>(null) }
        var signInError by signInErrorState
        val accountActionErrorState = remember { mutableStateOf<String?>(null) }
        var accountActionError by accountActionErrorState
        val isAccountActionRunningState = remember { mutableStateOf(false) }
        var isAccountActionRunning by isAccountActionRunningState
        val completedTranscriptState = remember { mutableStateOf<ConversationTranscript?>(null) }
        var completedTranscript by completedTranscriptState
        val feedbackScenarioState = remember { mutableStateOf<Scenario?>(null) }
        var feedbackScenario by feedbackScenarioState
        val isAnalyzingState = remember { mutableStateOf(false) }
        var isAnalyzing by isAnalyzingState
        // Filled from the VoiceSessionStore snapshot when a call ends. It keys the analysis
        // polling effect and supplies the id used by analysis retry.
        val rehearsalIdState = remember { mutableStateOf<String?>(null) }
        var rehearsalId by rehearsalIdState
        val feedbackResultState = remember { mutableStateOf<FeedbackResult?>(null) }
        var feedbackResult by feedbackResultState
        val analysisErrorState = remember { mutableStateOf<String?>(null) }
        var analysisError by analysisErrorState
        // A retry callback is built for FEEDBACK only when this is true and rehearsalId is
        // non-null.
        val canRetryAnalysisState = remember { mutableStateOf(false) }
        var canRetryAnalysis by canRetryAnalysisState
        // Set to true when a finished call is sent for analysis. Only pollAnalysis receives the
        // holder.
        val hasPendingRehearsalState = remember { mutableStateOf(false) }
        var hasPendingRehearsal by hasPendingRehearsalState
        val userProjectionState = remember { mutableStateOf<UserProjection?>(null) }
        var userProjection by userProjectionState
        // Reset at each load to whether a projection exists yet. The loading flag is only raised
        // when there is nothing to show, and a refresh keeps the old data visible.
        var isLoadingProjection by remember { mutableStateOf(true) }
        // Counter that forces a projection reload. It is bumped on sign-in, on refresh, on the
        // growth and profile tabs, and it is handed to watchSessionExpiry.
        val projectionRefreshKeyState = remember { mutableStateOf(0) }
        var projectionRefreshKey by projectionRefreshKeyState
        val homeNoticeState = remember { mutableStateOf<String?>(null) }
        var homeNotice by homeNoticeState
        var isDisplayNameEditorOpen by remember { mutableStateOf(false) }
        // Coroutines launched here are cancelled when SteadyApp leaves the composition.
        val scope = rememberCoroutineScope()
        // Always holds the latest destination. Helpers that suspend (submitCustomScenario,
        // pollAnalysis, VoiceSessionDisposable) get this State, so after waiting they read the
        // screen as it is now, not as it was at launch.
        val currentDestinationState = rememberUpdatedState(destination)
        val currentDestination by currentDestinationState
        // Read during composition. The effects keyed on it restart only when a recomposition sees
        // a different token.
        val sessionToken = AuthSessionStore.sessionToken
        val scenarios = catalogScenarios + customScenarios
        // Restarts on a new token or a retry bump. With no token it does nothing and leaves the
        // current lists as they are.
        LaunchedEffect(sessionToken, syncAttempt) {
            if (sessionToken == null) return@LaunchedEffect
            loadCustomScenarios(
                sessionToken,
                syncedSessionTokenState,
                customScenariosState,
                customScenarioDescriptionState,
                customScenarioGoalState,
                customScenarioRequestIdState,
                isGeneratingCustomScenarioState,
                customScenarioErrorState,
                syncErrorState,
                selectedScenarioState,
                feedbackScenarioState,
                completedTranscriptState,
                feedbackResultState,
                rehearsalIdState,
                isAnalyzingState,
                canRetryAnalysisState,
                userProjectionState,
                isCustomScenarioSelectionState,
                isSyncingState,
            )
        }
        // Private scenarios leave the lists and screens when they reach their expiry.
        LaunchedEffect(sessionToken) {
            watchSessionExpiry(
                sessionToken,
                customScenariosState,
                customScenarioDescriptionState,
                customScenarioGoalState,
                customScenarioRequestIdState,
                feedbackScenarioState,
                completedTranscriptState,
                feedbackResultState,
                rehearsalIdState,
                isAnalyzingState,
                canRetryAnalysisState,
                selectedScenarioState,
                isCustomScenarioSelectionState,
                homeNoticeState,
                destinationState,
                userProjectionState,
                projectionRefreshKeyState,
            )
        }
        // Also runs on the first composition. With a token it only bumps the refresh key so the
        // projection reloads for that account. With no token it clears all user-specific state.
        // Example: starting at MAIN with no token ends up at SIGN_UP.
        LaunchedEffect(sessionToken) {
            if (sessionToken != null) {
                projectionRefreshKey += 1
                return@LaunchedEffect
            }
            customScenarios = emptyList()
            customScenarioDescription = ""
            customScenarioGoal = ""
            customScenarioRequestId = newCustomScenarioRequestId()
            // Only a custom selection is dropped. A catalog scenario stays selected across
            // sign-out.
            if (isCustomScenarioSelection) {
                selectedScenario = null
                isCustomScenarioSelection = false
            }
            feedbackScenario = null
            completedTranscript = null
            feedbackResult = null
            rehearsalId = null
            isAnalyzing = false
            canRetryAnalysis = false
            homeNotice = null
            userProjection = null
            // AUTHENTICATING is left in place so the start-up check can still route from it.
            if (destination != AppDestination.SIGN_UP && destination != AppDestination.AUTHENTICATING) {
                destination = AppDestination.SIGN_UP
            }
        }
        // Runs once for the lifetime of this composition.
        LaunchedEffect(Unit) {
            restoreSessionAndRoute(initialDestination, navigateWithConsent, hasDataSharingConsentState, destinationState)
        }
        // Runs at first composition and again each time the sign-up screen's retry increments the
        // counter.
        LaunchedEffect(authMethodsAttempt) {
            loadAuthMethods(isLoadingAuthMethodsState, authMethodsState, authMethodsErrorState)
        }
        // Reacts to sessions that end outside these handlers, such as one the backend no longer
        // accepts. It clears the same user state as sign-out does, including the stored
        // consent, so the next user is asked for consent again.
        LaunchedEffect(Unit) {
            watchSessionInvalidation(
                revokeDataSharingConsent,
                isSigningInState,
                hasAcceptedTermsState,
                destinationState,
                signUpNoticeState,
                signInErrorState,
                completedTranscriptState,
                feedbackScenarioState,
                isAnalyzingState,
                rehearsalIdState,
                feedbackResultState,
                analysisErrorState,
                userProjectionState,
                homeNoticeState,
                isAccountActionRunningState,
                accountActionErrorState,
            )
        }
        // The catalog loads once the user is past sign-up. A selection made before it arrived is
        // swapped for the freshly loaded instance with the same id.
        LaunchedEffect(Unit) {
            loadScenarioSelection(destinationState, catalogScenariosState, selectedScenarioState)
        }
        // Restarts whenever the analysis flag or rehearsal id changes, so clearing either one
        // cancels the running poll. It receives both the current-destination view and the writable
        // destination.
        LaunchedEffect(isAnalyzing, rehearsalId) {
            pollAnalysis(
                isAnalyzingState,
                rehearsalIdState,
                analysisErrorState,
                canRetryAnalysisState,
                feedbackResultState,
                hasPendingRehearsalState,
                currentDestinationState,
                destinationState,
            )
        }
        // Guards against overlapping projection loads. A key change that arrives while a load is
        // running is ignored, not queued, and doesn't cancel the running load.
        var isProjectionRequestActive by remember { mutableStateOf(false) }
        // Runs only on MAIN, not on ALL_CONVERSATIONS. The request runs under NonCancellable, so a
        // key change or leaving MAIN does not abort it, and the finally block always clears both
        // flags. A null result leaves the previous projection in place.
        LaunchedEffect(destination, isAnalyzing, feedbackResult, projectionRefreshKey) {
            if (destination != AppDestination.MAIN || isProjectionRequestActive) return@LaunchedEffect
            isProjectionRequestActive = true
            isLoadingProjection = userProjection == null
            try {
                withContext(NonCancellable) { PlatformBackend.projection()?.let { userProjection = it } }
            } finally {
                isLoadingProjection = false
                isProjectionRequestActive = false
            }
        }
        // Back is not intercepted on SIGN_UP, AUTHENTICATING, or MAIN on the home tab, so the
        // system handles it there. Example: MAIN on the profile tab goes back to HOME.
        val canGoBack = destination != AppDestination.SIGN_UP &&
            destination != AppDestination.AUTHENTICATING &&
            (destination != AppDestination.MAIN || selectedTab != MainTab.HOME)
        PlatformBackHandler(canGoBack) {
            when (destination) {
                // For these destinations a back press that reaches the handler is consumed and
                // changes nothing, so the user can't step back out of onboarding or consent.
                AppDestination.ONBOARDING,
                AppDestination.GETTING_STARTED_READY,
                AppDestination.DATA_SHARING_CONSENT,
                AppDestination.AUTHENTICATING,
                AppDestination.SIGN_UP -> Unit
                // Same precedence as the brief's close button: a custom selection wins over the
                // onboarding origin.
                AppDestination.SCENARIO_BRIEF -> destination = when {
                    isCustomScenarioSelection -> AppDestination.CUSTOM_SCENARIO
                    startedFromOnboarding -> AppDestination.ONBOARDING
                    else -> AppDestination.MAIN
                }
                AppDestination.CUSTOM_SCENARIO -> destination = customScenarioReturnDestination
                AppDestination.PREPARE_SESSION -> destination = AppDestination.SCENARIO_BRIEF
                // Ends the live call before leaving so it doesn't keep running behind the brief.
                AppDestination.VOICE_SESSION -> {
                    LiveVoiceSession.end()
                    destination = AppDestination.SCENARIO_BRIEF
                }
                // Cancels polling and clears the flag, which also restarts the pollAnalysis effect
                // keyed on it.
                AppDestination.ANALYZING -> {
                    VoiceFeedbackPolling.cancel()
                    isAnalyzing = false
                    destination = AppDestination.MAIN
                }
                AppDestination.FEEDBACK -> {
                    // Cleared so that a later back from a brief returns to MAIN rather than to
                    // onboarding.
                    startedFromOnboarding = false
                    destination = AppDestination.MAIN
                }
                AppDestination.ALL_CONVERSATIONS -> destination = AppDestination.MAIN
                AppDestination.MAIN -> selectedTab = MainTab.HOME
            }
        }
        // Touches are observed on the root box so the backdrop reacts anywhere on screen. The
        // third argument is true only during the prepare and voice-session screens.
        val skyState = rememberSkyState()
        val skyModifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).observeSkyTouches(skyState)
        Box(modifier = skyModifier, contentAlignment = Alignment.TopStart) {
            NightSkyBackdrop(
                skyState,
                Modifier.fillMaxSize(),
                destination == AppDestination.PREPARE_SESSION ||
                    destination == AppDestination.VOICE_SESSION
            )
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = Color.Transparent,
                contentColor = MaterialTheme.colorScheme.onBackground
            ) {
                // The incoming screen fades in over 320 ms after a 90 ms delay, so it finishes at
                // 410 ms. The outgoing screen fades out over 160 ms with no delay, so the two
                // overlap only between 90 and 160 ms.
                AnimatedContent(
                    targetState = destination,
                    transitionSpec = {
                        fadeIn(
                            animationSpec = tween(durationMillis = 320, delayMillis = 90, easing = LinearOutSlowInEasing)
                        ) togetherWith fadeOut(
                            animationSpec = tween(durationMillis = 160, delayMillis = 0, easing = FastOutLinearInEasing)
                        )
                    },
                    label = "destination",
                    // All conversations lives inside the main shell, so it doesn't animate as a new screen.
                    contentKey = { if (it == AppDestination.ALL_CONVERSATIONS) AppDestination.MAIN else it }
                ) { target ->
                    when (target) {
                        // The three callbacks are: continue to the ready screen, pick a catalog
                        // scenario (recording the onboarding origin), and browse all
                        // conversations.
                        AppDestination.ONBOARDING -> OnboardingScreen(
                            catalogScenarios,
                            { destination = AppDestination.GETTING_STARTED_READY },
                            { scenario ->
                                isCustomScenarioSelection = false
                                selectedScenario = scenario
                                counterpart = CounterpartProfiles.choose(scenario)
                                startedFromOnboarding = true
                                destination = AppDestination.SCENARIO_BRIEF
                            },
                            {
                                startedFromOnboarding = false
                                destination = AppDestination.ALL_CONVERSATIONS
                            }
                        )
                        AppDestination.GETTING_STARTED_READY -> GettingStartedReadyScreen {
                            startedFromOnboarding = false
                            destination = AppDestination.MAIN
                        }
                        // Every screen that needs a scenario shows CatalogLoadingScreen while the
                        // needed scenario is null.
                        AppDestination.SCENARIO_BRIEF -> selectedScenario?.let { scenario ->
                            ScenarioBriefScreen(
                                scenario,
                                counterpart,
                                {
                                    destination = when {
                                        isCustomScenarioSelection -> AppDestination.CUSTOM_SCENARIO
                                        startedFromOnboarding -> AppDestination.ONBOARDING
                                        else -> AppDestination.MAIN
                                    }
                                },
                                {
                                    // Starting a session first cancels polling and clears every
                                    // trace of the previous analysis, so stale feedback can't
                                    // attach to the new call.
                                    VoiceFeedbackPolling.cancel()
                                    isAnalyzing = false
                                    feedbackResult = null
                                    completedTranscript = null
                                    feedbackScenario = null
                                    rehearsalId = null
                                    analysisError = null
                                    canRetryAnalysis = false
                                    // An expired private scenario is dropped here instead of being
                                    // rehearsed, and the user is sent home with a notice.
                                    if (scenario.isAvailable()) {
                                        destination = AppDestination.PREPARE_SESSION
                                    } else {
                                        selectedScenario = null
                                        homeNotice = "Your private scenario has expired. Create a new one to practise again."
                                        destination = AppDestination.MAIN
                                    }
                                },
                                {
                                    // Picks a random candidate other than the current one. If the
                                    // current profile is the only candidate, or there are none,
                                    // the counterpart stays the same.
                                    CounterpartProfiles.candidatesFor(scenario)
                                        .filter { it.id != counterpart.id }
                                        .randomOrNull(Random)
                                        ?.let { counterpart = it }
                                }
                            )
                        } ?: CatalogLoadingScreen()
                        AppDestination.CUSTOM_SCENARIO -> CustomScenarioScreen(
                            customScenarioDescription,
                            customScenarioGoal,
                            isGeneratingCustomScenario,
                            customScenarioError,
                            {
                                // Editing either field invalidates the request id and any error,
                                // so the changed text counts as a new request.
                                customScenarioDescription = it
                                customScenarioRequestId = newCustomScenarioRequestId()
                                customScenarioError = null
                            },
                            {
                                customScenarioGoal = it
                                customScenarioRequestId = newCustomScenarioRequestId()
                                customScenarioError = null
                            },
                            { destination = customScenarioReturnDestination },
                            {
                                // Ignores taps while a request is running or the input is not
                                // acceptable. The inputs are copied before launching, so edits
                                // made during the request don't change what is sent.
                                if (!isGeneratingCustomScenario &&
                                    canGenerateCustomScenario(customScenarioDescription, customScenarioGoal)
                                ) {
                                    isGeneratingCustomScenario = true
                                    customScenarioError = null
                                    // Read at tap time and passed as is, even when null.
                                    val token = AuthSessionStore.sessionToken
                                    val requestId = customScenarioRequestId
                                    val description = customScenarioDescription
                                    val goal = customScenarioGoal
                                    scope.launch {
                                        submitCustomScenario(
                                            requestId,
                                            description,
                                            goal,
                                            token,
                                            customScenariosState,
                                            currentDestinationState,
                                            selectedScenarioState,
                                            counterpartState,
                                            startedFromOnboardingState,
                                            isCustomScenarioSelectionState,
                                            destinationState,
                                            customScenarioErrorState,
                                            isGeneratingCustomScenarioState,
                                        )
                                    }
                                }
                            }
                        )
                        AppDestination.DATA_SHARING_CONSENT -> DataSharingConsentScreen {
                            // Consent is saved before navigating, so the pending destination is
                            // never reached without it being stored.
                            hasDataSharingConsent = true
                            VoicePreferenceStorage.saveDataSharingConsent(true)
                            destination = pendingConsentDestination
                        }
                        AppDestination.PREPARE_SESSION -> selectedScenario?.let { scenario ->
                            LaunchedEffect(scenario.id, counterpart.id) {
                                LiveVoiceSession.start(scenario, counterpart)
                            }
                            // Gets the current-destination State rather than a value, so it reads
                            // the destination as it is at disposal time.
                            DisposableEffect(scenario.id, counterpart.id) {
                                VoiceSessionDisposable(currentDestinationState)
                            }
                            RehearsalPreparationScreen(
                                scenario,
                                counterpart,
                                {
                                    // Leaving preparation ends the session that the effect above
                                    // started.
                                    LiveVoiceSession.end()
                                    destination = AppDestination.SCENARIO_BRIEF
                                },
                                { destination = AppDestination.VOICE_SESSION }
                            )
                        } ?: CatalogLoadingScreen()
                        AppDestination.VOICE_SESSION -> selectedScenario?.let { scenario ->
                            VoiceSessionScreen(
                                scenario,
                                counterpart,
                                { finishedTranscript ->
                                    completedTranscript = finishedTranscript
                                    // Both a non-empty transcript and a non-blank rehearsal id are
                                    // needed before analysis starts. Example: a call with zero
                                    // turns goes home with the notice instead.
                                    rehearsalId = VoiceSessionStore.snapshot.rehearsalId
                                    if (finishedTranscript.turns.isNotEmpty() && !rehearsalId.isNullOrBlank()) {
                                        feedbackScenario = scenario
                                        hasPendingRehearsal = true
                                        isAnalyzing = true
                                        destination = AppDestination.ANALYZING
                                    } else {
                                        homeNotice = "That call ended before a live transcript arrived. Choose a conversation to try again."
                                        isAnalyzing = false
                                        startedFromOnboarding = false
                                        destination = AppDestination.MAIN
                                    }
                                },
                                { destination = AppDestination.SCENARIO_BRIEF }
                            )
                        } ?: CatalogLoadingScreen()
                        // Prefers the scenario that was sent for analysis and falls back to the
                        // current selection.
                        AppDestination.ANALYZING -> (feedbackScenario ?: selectedScenario)?.let { scenario ->
                            AnalysisProcessingScreen(
                                scenario,
                                analysisError,
                                {
                                    // Practising again picks a fresh counterpart and clears the
                                    // transcript and id. feedbackScenario and the analysis flag
                                    // are left as they are.
                                    counterpart = CounterpartProfiles.choose(scenario)
                                    completedTranscript = null
                                    rehearsalId = null
                                    analysisError = null
                                    destination = AppDestination.PREPARE_SESSION
                                },
                                {
                                    startedFromOnboarding = false
                                    destination = AppDestination.MAIN
                                }
                            )
                        } ?: CatalogLoadingScreen()
                        AppDestination.FEEDBACK -> selectedScenario?.let { scenario ->
                            val onRetryAnalysis: (() -> Unit)? = rehearsalId?.takeIf { canRetryAnalysis }?.let { retryId ->
                                {
                                    scope.launch {
                                        retryFeedbackAction(retryId, analysisErrorState, isAnalyzingState, destinationState)
                                    }
                                }
                            }
                            FeedbackScreen(
                                scenario,
                                completedTranscript,
                                feedbackResult,
                                analysisError,
                                {
                                    counterpart = CounterpartProfiles.choose(scenario)
                                    feedbackResult = null
                                    completedTranscript = null
                                    rehearsalId = null
                                    analysisError = null
                                    destination = AppDestination.PREPARE_SESSION
                                },
                                onRetryAnalysis,
                                {
                                    startedFromOnboarding = false
                                    destination = AppDestination.MAIN
                                }
                            )
                        } ?: CatalogLoadingScreen()
                        // Both destinations render the same shell. The boolean further down tells
                        // it whether to show the all-conversations view.
                        AppDestination.ALL_CONVERSATIONS,
                        AppDestination.MAIN -> MainShell(
                            scenarios,
                            userProjection,
                            isLoadingProjection,
                            RuntimeConfig.backendBaseUrl.isNotBlank(),
                            { projectionRefreshKey += 1 },
                            selectedTab,
                            { tab ->
                                selectedTab = tab
                                // These two tabs reload the projection every time they are
                                // selected, while the other tabs only switch.
                                if (tab == MainTab.GROWTH || tab == MainTab.PROFILE) {
                                    projectionRefreshKey += 1
                                }
                            },
                            feedbackScenario.takeIf { isAnalyzing || feedbackResult != null },
                            feedbackResult?.whatLanded,
                            homeNotice,
                            isAnalyzing,
                            {
                                // An analysis in progress or a finished result opens directly.
                                // Otherwise the latest rehearsal from the projection is loaded,
                                // but only if its scenario is still in the combined list. A
                                // removed private scenario makes the tap do nothing.
                                val activeScenario = feedbackScenario.takeIf { isAnalyzing || feedbackResult != null }
                                if (activeScenario != null) {
                                    selectedScenario = activeScenario
                                    destination = if (isAnalyzing) AppDestination.ANALYZING else AppDestination.FEEDBACK
                                } else {
                                    val latestRehearsalId = userProjection?.latestRehearsalId
                                    val latestScenario = userProjection?.latestScenarioId?.let { latestScenarioId ->
                                        scenarios.firstOrNull { it.id == latestScenarioId }
                                    }
                                    if (latestRehearsalId != null && latestScenario != null) {
                                        scope.launch {
                                            loadFeedbackAction(
                                                latestRehearsalId,
                                                latestScenario,
                                                homeNoticeState,
                                                selectedScenarioState,
                                                rehearsalIdState,
                                                completedTranscriptState,
                                                feedbackResultState,
                                                destinationState,
                                            )
                                        }
                                    }
                                }
                            },
                            { scenario ->
                                homeNotice = null
                                isCustomScenarioSelection = false
                                startedFromOnboarding = false
                                selectedScenario = scenario
                                counterpart = CounterpartProfiles.choose(scenario)
                                destination = AppDestination.SCENARIO_BRIEF
                            },
                            { destination = AppDestination.ALL_CONVERSATIONS },
                            {
                                // Ignores taps while another account action runs. The helper
                                // receives the running flag's holder and is the one that resets
                                // it.
                                if (!isAccountActionRunning) {
                                    isAccountActionRunning = true
                                    accountActionError = null
                                    // Local state is cleared only after the backend sign-out
                                    // succeeded. If it fails, the user stays signed in and sees
                                    // the error.
                                    scope.launch {
                                        signOut(
                                            revokeDataSharingConsent,
                                            userProjectionState,
                                            completedTranscriptState,
                                            feedbackScenarioState,
                                            isAnalyzingState,
                                            rehearsalIdState,
                                            feedbackResultState,
                                            analysisErrorState,
                                            hasAcceptedTermsState,
                                            signUpNoticeState,
                                            accountActionErrorState,
                                            homeNoticeState,
                                            isAccountActionRunningState,
                                            destinationState,
                                        )
                                    }
                                }
                            },
                            {
                                // Same guard as sign-out. Deletion shares the flag, so the two
                                // actions can't overlap.
                                if (!isAccountActionRunning) {
                                    isAccountActionRunning = true
                                    accountActionError = null
                                    scope.launch {
                                        deleteAccountAction(
                                            revokeDataSharingConsent,
                                            userProjectionState,
                                            completedTranscriptState,
                                            feedbackScenarioState,
                                            isAnalyzingState,
                                            rehearsalIdState,
                                            feedbackResultState,
                                            analysisErrorState,
                                            hasAcceptedTermsState,
                                            signUpNoticeState,
                                            accountActionErrorState,
                                            homeNoticeState,
                                            isAccountActionRunningState,
                                            destinationState,
                                        )
                                    }
                                }
                            },
                            accountActionError,
                            isAccountActionRunning,
                            { accountActionError = null },
                            { isDisplayNameEditorOpen = true },
                            destination == AppDestination.ALL_CONVERSATIONS,
                            { destination = AppDestination.MAIN },
                            {
                                // Records MAIN or ALL_CONVERSATIONS so that closing the editor
                                // returns there.
                                customScenarioReturnDestination = destination
                                isCustomScenarioSelection = false
                                destination = AppDestination.CUSTOM_SCENARIO
                            },
                            syncError,
                            isSyncing,
                            { syncAttempt += 1 }
                        )
                        // Shown until restoreSessionAndRoute moves on.
                        AppDestination.AUTHENTICATING -> AuthenticationLoadingScreen()
                        // Each provider button is enabled only when the service offers that
                        // method, the platform supports it (for Apple and Google), and the method
                        // list has loaded without error.
                        AppDestination.SIGN_UP -> SignUpScreen(
                            hasAcceptedTerms,
                            { accepted -> hasAcceptedTerms = accepted },
                            signUpNotice,
                            authMethods.appleSignIn && PlatformBackend.appleSignInAvailable &&
                                !isLoadingAuthMethods && authMethodsError == null,
                            authMethods.googleSignIn && PlatformBackend.googleSignInAvailable &&
                                !isLoadingAuthMethods && authMethodsError == null,
                            authMethods.anonymousSession && !isLoadingAuthMethods && authMethodsError == null,
                            isLoadingAuthMethods,
                            authMethodsError,
                            if (RuntimeConfig.backendBaseUrl.isBlank()) {
                                "Sign-in is unavailable in this preview build."
                            } else {
                                "No sign-in method is enabled on this service."
                            },
                            isSigningIn,
                            signInError,
                            {
                                // Every sign-in action requires the terms to have been accepted,
                                // and ignores taps while another sign-in is running. A sign-in
                                // is routed through consent first when it has not been given.
                                if (!isSigningIn && hasAcceptedTerms) {
                                    scope.launch {
                                        signInAndRoute(navigateWithConsent, isSigningInState, signInErrorState, signUpNoticeState)
                                    }
                                }
                            },
                            {
                                if (!isSigningIn && hasAcceptedTerms) {
                                    scope.launch {
                                        runGoogleSignIn(navigateWithConsent, isSigningInState, signInErrorState, signUpNoticeState)
                                    }
                                }
                            },
                            {
                                if (!isSigningIn && hasAcceptedTerms) {
                                    scope.launch {
                                        continueWithSession(navigateWithConsent, isSigningInState, signInErrorState, signUpNoticeState)
                                    }
                                }
                            },
                            { authMethodsAttempt += 1 }
                        )
                    }
                }
            }
        }
        // The dialog sits outside the Box so it covers every screen. The editor value is
        // remembered inside this if, so it is dropped on close and reseeded from
        // DisplayName.current each time the dialog opens.
        if (isDisplayNameEditorOpen) {
            var editorValue by remember { mutableStateOf(DisplayName.current) }
            // The field shows empty while the value is exactly "there", and input is capped at 40
            // characters. Example: a 50-character paste keeps the first 40. Saving without typing
            // stores the unchanged value.
            AlertDialog(
                onDismissRequest = { isDisplayNameEditorOpen = false },
                containerColor = SteadyColors.SurfaceRaised,
                titleContentColor = SteadyColors.Ink,
                textContentColor = SteadyColors.MutedInk,
                title = { Text("Display name") },
                text = {
                    OutlinedTextField(
                        value = editorValue.takeIf { it != "there" }.orEmpty(),
                        onValueChange = { editorValue = it.take(40) },
                        label = { Text("Name") },
                        singleLine = true
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        DisplayName.set(editorValue)
                        isDisplayNameEditorOpen = false
                    }) {
                        // Saves through DisplayName.set and closes the dialog.
                        Text("Save")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { isDisplayNameEditorOpen = false }) {
                        // Closes the dialog without saving, so the edited value is discarded.
                        Text("Cancel")
                    }
                }
            )
        }
    }
}
