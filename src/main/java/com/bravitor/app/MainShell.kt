/*
 * Lays out the signed-in app: a top bar, one scrolling page and a bottom tab row. The page is
 * chosen from the tab, a local settings flag and the caller's all-conversations flag. The caller
 * owns the tab, the projection and every action, and the shell itself holds only whether settings
 * is open. The page choice decides the top-bar button, which content block is composed and whether
 * any tab looks selected. Growth and Profile go through one shared loading and empty check, and
 * every section sits in the file's outlined Card.
 */
package com.bravitor.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlin.math.sin
import kotlin.random.Random

/**
 * One outline shared by the card background, border, pressClickable and moonGlow, so all of them
 * follow the same rounded corners.
 */
private val CardShape = RoundedCornerShape(18.dp)

// A fixed seed keeps the little starfield behind the score ring the same on every visit.
private val growthStars = Random(11).let { random ->
    List(18) { GrowthStar(random.nextFloat(), random.nextFloat(), 0.6f + random.nextFloat() * 1.4f, 0.25f + random.nextFloat() * 0.5f, random.nextFloat() * 6.28f) }
}

/**
 * Every value arrives from the caller and every action goes back through a callback. Only
 * settingsOpen lives here, so it starts closed again whenever the shell leaves composition.
 */
@Composable
fun MainShell(
    scenarios: List<Scenario>,
    userProjection: UserProjection?,
    isLoadingProjection: Boolean,
    backendConfigured: Boolean,
    onRefresh: () -> Unit,
    selectedTab: MainTab,
    onTab: (MainTab) -> Unit,
    activeScenario: Scenario?,
    latestTakeaway: String?,
    homeNotice: String?,
    isAnalyzing: Boolean,
    onOpenLatestFeedback: () -> Unit,
    onScenario: (Scenario) -> Unit,
    onShowAll: () -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
    accountActionError: String?,
    isAccountActionRunning: Boolean,
    onDismissError: () -> Unit,
    onEditName: () -> Unit,
    showAllConversations: Boolean,
    onCloseAll: () -> Unit,
    onCreateCustom: () -> Unit,
    syncError: String?,
    isSyncing: Boolean,
    onRetrySync: () -> Unit,
) {
    // Settings is not a tab, so the shell keeps whether it is open itself.
    var settingsOpen by remember { mutableStateOf(false) }
    // Precedence settles overlapping flags: the full list beats settings, and settings beats the
    // tab. For example, with settings open and the list shown, Close calls onCloseAll and the page
    // falls back to settings, because settingsOpen is still true.
    val page = when {
        showAllConversations -> MainPage.ALL_CONVERSATIONS
        settingsOpen -> MainPage.SETTINGS
        selectedTab == MainTab.GROWTH -> MainPage.GROWTH
        selectedTab == MainTab.PROFILE -> MainPage.PROFILE
        else -> MainPage.HOME
    }
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SteadyWordmark(Modifier.height(22.dp))
            // The weighted spacer pushes the page button to the right end of the bar.
            Spacer(Modifier.weight(1f))
            // Close leaves the list through the caller, Back only clears the local flag, and on
            // any tab page the button opens settings.
            when (page) {
                MainPage.ALL_CONVERSATIONS -> TextButton(onClick = onCloseAll) { Text("Close") }
                MainPage.SETTINGS -> TextButton(onClick = { settingsOpen = false }) { Text("Back") }
                else -> TextButton(onClick = { settingsOpen = true }) { Text("Settings") }
            }
        }
        // Keying on the page gives each page its own remembered state. The scroll position starts
        // at the top after every switch, and state remembered inside a page, such as GrowthPage's
        // memory-map selection, is dropped when the page changes.
        key(page) {
            val scroll = rememberScrollState()
            // weight(1f) gives the page the height left between the top bar and the tab row. The
            // edge fade and the scroll modifier share the same scroll state.
            Column(
                Modifier.weight(1f).fillMaxWidth()
                    .scrollEdgeFade(scroll)
                    .verticalScroll(scroll)
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                when (page) {
                    MainPage.HOME -> HomePage(
                        scenarios, userProjection, activeScenario, latestTakeaway, homeNotice, isAnalyzing,
                        onOpenLatestFeedback, onScenario, onShowAll, syncError, isSyncing, onRetrySync,
                    )
                    // The full list has no tab of its own; it reuses ScenarioList with the same
                    // scenarios as home and adds an entry into custom creation.
                    MainPage.ALL_CONVERSATIONS -> {
                        Text("All conversations", style = MaterialTheme.typography.displaySmall)
                        OutlinedButton(onClick = onCreateCustom, border = SteadyCardBorder) { Text("Create your own") }
                        ScenarioList(scenarios, onScenario)
                    }
                    // The string only fills the loading and empty messages, for example "Loading
                    // your growth…". The content lambda runs only with a present projection and a
                    // configured backend.
                    MainPage.GROWTH -> ProjectionPage(userProjection, isLoadingProjection, backendConfigured, onRefresh, "growth") {
                        GrowthPage(it, onRefresh)
                    }
                    MainPage.PROFILE -> ProjectionPage(userProjection, isLoadingProjection, backendConfigured, onRefresh, "profile") {
                        ProfilePage(it.profile)
                    }
                    MainPage.SETTINGS -> SettingsPage(
                        onSignOut, onDeleteAccount, accountActionError, isAccountActionRunning, onDismissError, onEditName,
                    )
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
            MainTab.entries.forEach { tab ->
                val selected = tab == selectedTab && page != MainPage.SETTINGS && page != MainPage.ALL_CONVERSATIONS
                Column(
                    Modifier.weight(1f)
                        .selectable(selected = selected, role = Role.Tab) {
                            // Clearing the flag here means tapping the tab that is already
                            // selected still leaves settings.
                            settingsOpen = false
                            // A tab also leaves the full list, which lives on top of the tabs.
                            if (showAllConversations) onCloseAll()
                            onTab(tab)
                        }
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The when has no else branch, so a new MainTab entry will not compile until
                    // it gets an icon key.
                    SteadyIcon(
                        when (tab) {
                            MainTab.GROWTH -> "growth"
                            MainTab.HOME -> "moonrise"
                            MainTab.PROFILE -> "profile"
                        },
                        Modifier.size(22.dp),
                    )
                    // The label comes from the enum name, so GROWTH reads as Growth and renaming
                    // an entry renames the tab.
                    Text(
                        tab.name.lowercase().replaceFirstChar { it.uppercase() },
                        style = MaterialTheme.typography.labelLarge,
                        color = if (selected) SteadyColors.Ink else SteadyColors.MutedInk,
                    )
                }
            }
        }
    }
}

/**
 * Emits its items straight into the shell's scrolling Column, so the gaps between them come from
 * that Column's 14 dp spacing.
 */
@Composable
private fun HomePage(
    scenarios: List<Scenario>,
    userProjection: UserProjection?,
    activeScenario: Scenario?,
    latestTakeaway: String?,
    homeNotice: String?,
    isAnalyzing: Boolean,
    onOpenLatestFeedback: () -> Unit,
    onScenario: (Scenario) -> Unit,
    onShowAll: () -> Unit,
    syncError: String?,
    isSyncing: Boolean,
    onRetrySync: () -> Unit,
) {
    // A trailing period of the greeting is removed, so the sentence ends with a single period
    // after the display name. Reveal indices 0 here and 1 on the feedback card are why
    // ScenarioList starts counting at 2.
    Text(
        "${timeAwareGreeting().removeSuffix(".")}, ${DisplayName.current}.",
        Modifier.revealOnEnter(0),
        style = MaterialTheme.typography.displayMedium,
    )
    homeNotice?.let { Text(it, color = SteadyColors.Warm, style = MaterialTheme.typography.bodyMedium) }
    // The message takes the row's spare width so Retry stays at the end; Retry only calls back to
    // the caller.
    syncError?.let {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(it, Modifier.weight(1f), color = SteadyColors.Rust, style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = onRetrySync) { Text("Retry") }
        }
    }
    if (isSyncing) {
        Text("Syncing your conversations…", color = SteadyColors.MutedInk, style = MaterialTheme.typography.bodySmall)
    }
    // The projection's latest rehearsal counts only when nothing newer is held in this session.
    val latestRehearsalId = userProjection?.latestRehearsalId
    // The session's own takeaway wins outright. The projection's takeaway is used only when the
    // projection also names a latest rehearsal, and is ignored otherwise even if present.
    val takeaway = latestTakeaway ?: userProjection?.latestTakeaway?.takeIf { latestRehearsalId != null }
    // Falls back to looking up the projection's latest scenario id in the shown list; an id not in
    // the list leaves the card without a title.
    val latestTitle = activeScenario?.title
        ?: userProjection?.latestScenarioId?.let { id -> scenarios.firstOrNull { it.id == id }?.title }
    // The card shows when any one of the three sources exists. It can therefore show only its
    // eyebrow, for example when a rehearsal id is known but there is no takeaway and no matching
    // scenario.
    if (activeScenario != null || latestTakeaway != null || latestRehearsalId != null) {
        Card(Modifier.moonGlow(CardShape).revealOnEnter(1), onClick = onOpenLatestFeedback) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SteadyIcon("feedback", Modifier.size(34.dp))
                Column(Modifier.padding(start = 12.dp).weight(1f)) {
                    Eyebrow("Latest feedback")
                    latestTitle?.let { Text(it, style = MaterialTheme.typography.titleLarge) }
                }
            }
            // The analysing line appears only inside this card, so an analysis running while the
            // card is hidden has no hint here.
            if (isAnalyzing) Text("Analysing…", color = SteadyColors.MutedInk, style = MaterialTheme.typography.bodyMedium)
            takeaway?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
        }
    }
    Text("Conversations", style = MaterialTheme.typography.headlineSmall)
    ScenarioList(scenarios, onScenario)
    TextButton(onClick = onShowAll) { Text("See all conversations") }
}

@Composable
private fun ScenarioList(scenarios: List<Scenario>, onScenario: (Scenario) -> Unit) {
    // Icons are chosen for the whole list at once and looked up by scenario id. A scenario missing
    // from that map falls back to its own iconKind().
    val icons = scenarioIconKindsForPage(scenarios)
    scenarios.forEachIndexed { index, scenario ->
        Card(Modifier.revealOnEnter(index + 2), onClick = { onScenario(scenario) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ScenarioIcon(icons[scenario.id] ?: scenario.iconKind(), Modifier.size(40.dp))
                Column(Modifier.padding(start = 14.dp).weight(1f)) {
                    Text(scenario.title, style = MaterialTheme.typography.titleMedium)
                    // A blank summary is left out, so such a card shows only its title.
                    if (scenario.summary.isNotBlank()) {
                        Text(scenario.summary, color = SteadyColors.MutedInk, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * Shared loading and empty handling of the two pages that show the user projection.
 */
@Composable
private fun ProjectionPage(
    userProjection: UserProjection?,
    isLoadingProjection: Boolean,
    backendConfigured: Boolean,
    onRefresh: () -> Unit,
    what: String,
    content: @Composable (UserProjection) -> Unit,
) {
    // Branch order matters. The loading text appears only when there is nothing to show yet, so a
    // refresh while a projection is held keeps the old content on screen. An unconfigured backend
    // shows the connect message even if a projection is held. For example, not loading, configured
    // and no projection gives the not-available message with Try again.
    when {
        isLoadingProjection && userProjection == null ->
            Text("Loading your $what…", color = SteadyColors.MutedInk, style = MaterialTheme.typography.bodyLarge)
        !backendConfigured || userProjection == null -> {
            Text(
                if (backendConfigured) "Your $what isn't available right now." else "Your $what appears once you're connected.",
                color = SteadyColors.MutedInk,
                style = MaterialTheme.typography.bodyLarge,
            )
            OutlinedButton(onClick = onRefresh, border = SteadyCardBorder) { Text("Try again") }
        }
        else -> content(userProjection)
    }
}

@Composable
private fun GrowthPage(projection: UserProjection, onRefresh: () -> Unit) {
    val growth = projection.growth
    Text("Growth", style = MaterialTheme.typography.displaySmall)
    Text(growth.subtitle, color = SteadyColors.MutedInk, style = MaterialTheme.typography.bodyLarge)
    Card(Modifier.revealOnEnter(0)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(112.dp), contentAlignment = Alignment.Center) {
                // Stars are drawn behind the ring; positions scale with the canvas size and radii
                // with density. The sine term is fixed per star, so each keeps a steady brightness
                // between 0.4 and 1.0 times its own alpha, with no animation.
                Canvas(Modifier.fillMaxSize()) {
                    growthStars.forEach { star ->
                        drawCircle(
                            SteadyColors.Moon.copy(alpha = star.alpha * (0.7f + 0.3f * sin(star.phase))),
                            star.radius * density,
                            Offset(star.x * size.width, star.y * size.height),
                        )
                    }
                }
                // The score is read as out of 100: 72 fills 0.72 of the ring, while the number
                // drawn over it is the raw score.
                ScoreRing(growth.steadyScore / 100f, Modifier.size(96.dp))
                Text("${growth.steadyScore}", style = MaterialTheme.typography.displayMedium)
            }
            Column(Modifier.padding(start = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Eyebrow("Score")
                Stat("${growth.dayStreak}", "Day streak")
                Stat("${growth.rehearsals}", "Rehearsals")
                Stat("${growth.minutesPractised}", "Minutes practised")
            }
        }
    }
    Card(Modifier.revealOnEnter(1)) {
        Eyebrow("Latest feedback")
        Text(growth.latestFeedbackNote, style = MaterialTheme.typography.bodyLarge)
    }
    // With no patterns the heading is left out as well as the cards.
    if (growth.patterns.isNotEmpty()) {
        Text("Patterns", style = MaterialTheme.typography.headlineSmall)
        growth.patterns.forEachIndexed { index, pattern ->
            Card(Modifier.revealOnEnter(index + 2)) {
                CategoryText(pattern.category, pattern.title, pattern.detail)
                // Only a count of exactly 1 reads as once; any other value, 0 included, is shown
                // as a number of times.
                Text(
                    if (pattern.observations == 1) "Observed once" else "Observed ${pattern.observations} times",
                    color = SteadyColors.MutedInk,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    Text("Memory map", style = MaterialTheme.typography.headlineSmall)
    // MemoryGraph reports taps through onSelectionChanged and gets the chosen id back as
    // selectedId, so the highlight follows this state.
    var selection by remember { mutableStateOf<MemorySelection?>(null) }
    MemoryGraph(
        Modifier.fillMaxWidth().height(300.dp),
        signals = projection.signals,
        edges = projection.edges,
        selectedId = selection?.id,
        onSelectionChanged = { selection = it },
    )
    // Copied to a local val because a delegated var cannot be smart cast to non-null.
    val selected = selection
    if (selected == null) {
        Text("Tap a signal to see what it holds.", color = SteadyColors.MutedInk, style = MaterialTheme.typography.bodySmall)
    } else {
        Card {
            CategoryText(selected.category, selected.title, selected.detail)
            // The personalised text shows only when it adds something: it must be non-blank and
            // differ from the general detail CategoryText already printed.
            if (selected.personalizedDetail.isNotBlank() && selected.personalizedDetail != selected.detail) {
                Text(selected.personalizedDetail, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
    TextButton(onClick = onRefresh) { Text("Refresh") }
}

/** The category, title and detail that a pattern, a profile note and a memory signal show alike. */
@Composable
private fun CategoryText(category: MemoryCategory, title: String, detail: String) {
    // The label takes its colour from the category, which ties patterns, notes and signals to the
    // same colour per category.
    Text(category.label, style = MaterialTheme.typography.labelSmall, color = category.color)
    Text(title, style = MaterialTheme.typography.titleMedium)
    Text(detail, color = SteadyColors.MutedInk, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun Stat(value: String, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(value, Modifier.padding(end = 8.dp), style = MaterialTheme.typography.titleLarge)
        Text(label, color = SteadyColors.MutedInk, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun ProfilePage(profile: ProjectionProfile) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Integer division gives whole weeks since the epoch, so the icon stays the same until the
        // quotient moves on after a full MILLIS_PER_WEEK span.
        SteadyIcon(profileIconKindForWeek(currentTimeMillis() / MILLIS_PER_WEEK), Modifier.size(48.dp))
        Column(Modifier.padding(start = 14.dp)) {
            Eyebrow("Profile")
            Text(profile.style, style = MaterialTheme.typography.displaySmall)
        }
    }
    Text(profile.description, style = MaterialTheme.typography.bodyLarge)
    Card(Modifier.revealOnEnter(0)) {
        Eyebrow("Rhythm")
        Text(profile.rhythm, style = MaterialTheme.typography.bodyLarge)
    }
    if (profile.notes.isNotEmpty()) {
        Text("Notes", style = MaterialTheme.typography.headlineSmall)
        // Notes reveal from 1 because the Rhythm card above took 0.
        profile.notes.forEachIndexed { index, note ->
            Card(Modifier.revealOnEnter(index + 1)) {
                CategoryText(note.category, note.title, note.detail)
            }
        }
    }
    Card(Modifier.moonGlow(CardShape)) {
        Eyebrow("Next practice")
        Text(profile.nextPracticeTitle, style = MaterialTheme.typography.titleLarge)
        Text(profile.nextPracticeBody, color = SteadyColors.MutedInk, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun SettingsPage(
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
    accountActionError: String?,
    isAccountActionRunning: Boolean,
    onDismissError: () -> Unit,
    onEditName: () -> Unit,
) {
    Text("Settings", style = MaterialTheme.typography.displaySmall)
    Card {
        Eyebrow("Display name")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The name is read from DisplayName.current; editing is left to the caller through
            // onEditName.
            Text(DisplayName.current, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onEditName) { Text("Edit name") }
        }
    }
    Card {
        Eyebrow("Voice tone")
        // One row per VoiceTone entry; the selected row is whichever tone equals
        // VoicePreferences.tone when composed.
        VoiceTone.entries.forEach { tone ->
            val selected = VoicePreferences.tone == tone
            Row(
                Modifier.fillMaxWidth().selectable(selected = selected, role = Role.RadioButton) { VoicePreferences.tone = tone },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = selected, onClick = null)
                Text(tone.label, Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
    Card {
        Eyebrow("Account")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both account buttons are disabled while an action runs, so a second sign-out or
            // delete cannot start until the caller clears isAccountActionRunning.
            OutlinedButton(onClick = onSignOut, enabled = !isAccountActionRunning, border = SteadyCardBorder) { Text("Sign out") }
            OutlinedButton(onClick = onDeleteAccount, enabled = !isAccountActionRunning, border = SteadyCardBorder) {
                Text("Delete account", color = SteadyColors.Rust)
            }
        }
        if (isAccountActionRunning) {
            Text("Working on it…", color = SteadyColors.MutedInk, style = MaterialTheme.typography.bodySmall)
        }
        // The error stays until the caller clears it after Dismiss.
        accountActionError?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(it, Modifier.weight(1f), color = SteadyColors.Rust, style = MaterialTheme.typography.bodyMedium)
                TextButton(onClick = onDismissError) { Text("Dismiss") }
            }
        }
    }
}

/**
 * The outlined card every section sits in; a card with onClick is one pressable control.
 */
@Composable
private fun Card(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first, so moonGlow and revealOnEnter wrap the whole card. The
    // click layer goes before the background and border and the 16 dp padding is innermost; with
    // no onClick the card adds no click handling at all.
    Column(
        modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.pressClickable(CardShape, onClick = onClick) else Modifier)
            .background(SteadyColors.Glass.copy(alpha = 0.55f), CardShape)
            .border(SteadyCardBorder, CardShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}
