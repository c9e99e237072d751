/*
 * Draws the app's logo images, the scenario and profile icons, animated voice and score visuals,
 * and a tappable memory map. All icon kinds come from one shared palette: profileIconKindForWeek
 * hashes a week index into it, iconKind falls back to a hash of the scenario id, and
 * scenarioIconKindsForPage gives each scenario on a page a different kind. MemoryGraph calls
 * memoryGraphLayout to place a centre node and a ring of signal nodes, then visibleMemoryNodes to
 * narrow them to the current selection, and then distanceBetween and distanceToSegment to hit-test
 * taps. The caller owns selectedId: selections leave through onSelectionChanged and must be passed
 * back in before the map changes what it shows.
 */
package com.bravitor.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import com.bravitor.app.resources.*
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Equals 7 × 24 × 60 × 60 × 1000, the number of milliseconds in seven days.
 */
internal const val MILLIS_PER_WEEK = 604_800_000L

/**
 * Shows the logo mark with a fixed content description, scaled to fit inside the given modifier's
 * bounds without cropping.
 */
@Composable
fun LogoMark(modifier: Modifier = Modifier) {
    Image(painterResource(Res.drawable.steady_mark), "Steady", modifier = modifier, contentScale = ContentScale.Fit)
}

/**
 * Shows the wordmark image, scaled to fit like LogoMark.
 */
@Composable
fun SteadyWordmark(modifier: Modifier = Modifier) {
    Image(painterResource(Res.drawable.steady_wordmark), "Steady", modifier = modifier, contentScale = ContentScale.Fit)
}

/**
 * Turns the logo mark slowly and draws a soft radial glow behind it that swells and fades in a
 * breathing rhythm. Both animations share one infinite transition and run for as long as the
 * composable stays on screen.
 */
@Composable
fun RotatingLogoMark(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "processing-logo")
    // One full turn every 22 seconds. The linear easing and Restart mode keep the speed steady, so
    // the jump from 360 back to 0 looks the same on screen and shows no seam.
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 22_000, easing = LinearEasing), RepeatMode.Restart),
        label = "processing-logo-rotation",
    )
    // Reverse mode runs 0→1→0, so each breath lasts 8.4 seconds in total.
    val breath by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 4_200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "processing-logo-breath",
    )
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The glow radius moves between 0.78 and 0.86 of the smaller side. That is more than
            // half the box, so the glow reaches past the edges of the logo's box.
            val radius = size.minDimension * (0.78f + breath * 0.08f)
            drawCircle(
                brush = Brush.radialGradient(
                    0f to SteadyColors.Glow.copy(alpha = 0.20f + breath * 0.08f),
                    0.55f to SteadyColors.Glow.copy(alpha = 0.06f),
                    1f to Color.Transparent,
                    center = center,
                    radius = radius,
                ),
                radius = radius,
            )
        }
        // Drawn after the Canvas, so the logo sits on top of the glow. Only the logo turns,
        // through graphicsLayer, while the glow stays upright.
        LogoMark(Modifier.fillMaxSize().graphicsLayer { rotationZ = rotation })
    }
}

/**
 * Maps an icon kind string to its drawable, as an exact and case-sensitive match. Any unknown
 * kind, including the empty string, falls back to the profile icon. The image is treated as
 * decoration and gets no content description.
 */
@Composable
fun SteadyIcon(kind: String, modifier: Modifier = Modifier) {
    val resource =
        when (kind) {
            "constellation" -> Res.drawable.steady_icon_constellation
            "eclipse" -> Res.drawable.steady_icon_eclipse
            "growth" -> Res.drawable.steady_icon_growing_moon
            "quasar" -> Res.drawable.steady_icon_quasar
            "moonrise" -> Res.drawable.steady_icon_moonrise
            "feedback" -> Res.drawable.steady_icon_feedback
            "lattice" -> Res.drawable.steady_icon_lattice
            "care" -> Res.drawable.steady_icon_care
            "halo" -> Res.drawable.steady_icon_halo
            "ring" -> Res.drawable.steady_icon_ring
            "tide" -> Res.drawable.steady_icon_tide
            "comet" -> Res.drawable.steady_icon_comet
            "drift" -> Res.drawable.steady_icon_drift
            "focus" -> Res.drawable.steady_icon_focus
            "orbit" -> Res.drawable.steady_icon_orbit
            "phase" -> Res.drawable.steady_icon_phase
            "pulse" -> Res.drawable.steady_icon_pulse
            "spark" -> Res.drawable.steady_icon_spark
            "commitment" -> Res.drawable.steady_icon_commitment
            else -> Res.drawable.steady_icon_profile
        }
    Image(
        painter = painterResource(resource),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}

/**
 * Uses the same kind keys as SteadyIcon but picks a different drawable for some of them: growth,
 * feedback, focus, commitment, care and profile. Any unknown kind shows the identity icon, which
 * is the same drawable as "profile".
 */
@Composable
fun ScenarioIcon(kind: String, modifier: Modifier = Modifier) {
    val resource =
        when (kind) {
            "phase" -> Res.drawable.steady_icon_phase
            "constellation" -> Res.drawable.steady_icon_constellation
            "quasar" -> Res.drawable.steady_icon_quasar
            "halo" -> Res.drawable.steady_icon_halo
            "eclipse" -> Res.drawable.steady_icon_eclipse
            "comet" -> Res.drawable.steady_icon_comet
            "moonrise" -> Res.drawable.steady_icon_moonrise
            "tide" -> Res.drawable.steady_icon_tide
            "ring" -> Res.drawable.steady_icon_ring
            "lattice" -> Res.drawable.steady_icon_lattice
            "growth" -> Res.drawable.steady_icon_ascend
            "spark" -> Res.drawable.steady_icon_spark
            "feedback" -> Res.drawable.steady_icon_signal
            "focus" -> Res.drawable.steady_icon_network
            "orbit" -> Res.drawable.steady_icon_orbit
            "drift" -> Res.drawable.steady_icon_drift
            "commitment" -> Res.drawable.steady_icon_anchor
            "care" -> Res.drawable.steady_icon_bloom
            "pulse" -> Res.drawable.steady_icon_pulse
            "profile" -> Res.drawable.steady_icon_identity
            else -> Res.drawable.steady_icon_identity
        }
    Image(painterResource(resource), null, modifier, contentScale = ContentScale.Fit)
}

/**
 * Holds 20 kinds. Its order sets which icon the week hash picks and the wrap-around order that
 * scenarioIconKindsForPage probes.
 */
private val scenarioIconPalette =
    listOf("feedback", "focus", "commitment", "care", "growth", "profile", "orbit", "spark", "halo", "eclipse", "comet", "constellation", "moonrise", "tide", "pulse", "ring", "quasar", "drift", "lattice", "phase")

/**
 * Mixes the bits of the week index with two shifts and XORs, then takes the result modulo the
 * palette size. For example, week 1 gives 1 xor 2048 xor 0 = 2049, and 2049 % 20 = 9 gives
 * "eclipse".
 */
fun profileIconKindForWeek(weekIndex: Long): String {
    // Scrambles the week index so consecutive weeks land on unrelated icons.
    val mixed = weekIndex.xor(weekIndex shl 11).xor(weekIndex ushr 17)
    // Masking with Long.MAX_VALUE clears the sign bit, so the remainder is never negative, even
    // for negative week indexes or a mix that overflows.
    return scenarioIconPalette[((mixed and Long.MAX_VALUE) % scenarioIconPalette.size.toLong()).toInt()]
}

/**
 * Returns the scenario's own icon after trimming and lowercasing it, if that icon is in the
 * palette. Otherwise it picks a stable kind from the id's hash, so the same id always gets the
 * same fallback icon.
 */
fun Scenario.iconKind(): String {
    val requested = icon.trim().lowercase()
    // The mask with Int.MAX_VALUE keeps a negative hashCode from giving a negative list index.
    return if (requested in scenarioIconPalette) requested else scenarioIconPalette[(id.hashCode() and Int.MAX_VALUE) % scenarioIconPalette.size]
}

/**
 * Gives each distinct scenario id its own icon kind as long as unused kinds remain. Scenarios
 * claim kinds in list order, so earlier scenarios keep their preferred icon.
 */
fun scenarioIconKindsForPage(scenarios: List<Scenario>): Map<String, String> {
    val used = mutableSetOf<String>()
    // Repeated ids are dropped before assignment, so only the first scenario with a given id
    // claims a kind.
    return scenarios.distinctBy { it.id }.mapIndexed { index, scenario ->
        val requested = scenario.iconKind()
        // iconKind always returns a palette entry, so this index marks where the search starts.
        val start = scenarioIconPalette.indexOf(requested).coerceAtLeast(0)
        // Probes forward from the preferred kind and wraps around. For example, if two scenarios
        // both want "care" (index 3), the first gets care and the second gets growth (index 4).
        val next = scenarioIconPalette.indices
            .map { scenarioIconPalette[(start + it) % scenarioIconPalette.size] }
            .firstOrNull { it !in used }
            ?: scenarioIconPalette[index % scenarioIconPalette.size]
        used += next
        scenario.id to next
    }.toMap()
}

private val waveformProfile =
    listOf(14, 25, 36, 20, 44, 31, 18, 39, 48, 28, 16, 34, 24, 42, 19)

/**
 * Draws 15 centred rounded bars that ripple at all times. When active is true they grow to their
 * full profile heights; when it is false they settle into a low idle shimmer. The animated
 * intensity blends the two states smoothly.
 */
@Composable
fun VoiceWaveform(modifier: Modifier = Modifier, active: Boolean) {
    val transition = rememberInfiniteTransition(label = "waveform")
    // The phase sweeps a full 2π every 1.7 seconds, so every sine below repeats on that beat or on
    // a multiple of it.
    val phase by transition.animateFloat(0f, (2 * Math.PI).toFloat(), infiniteRepeatable(tween(1_700, easing = LinearEasing)), label = "waveform-phase")
    // Eases between 0 and 1 over 650 ms whenever active flips. If active flips again partway
    // through, the easing carries on from the current value without a jump.
    val intensity by animateFloatAsState(if (active) 1f else 0f, tween(650, easing = FastOutSlowInEasing), label = "waveform-energy")
    Canvas(modifier.fillMaxWidth().height(54.dp)) {
        val barWidth = 3.dp.toPx()
        val gap = 5.dp.toPx()
        // With 15 bars of 3 dp and 14 gaps of 5 dp, the row is 115 dp wide and is centred by
        // startX.
        val totalWidth = waveformProfile.size * barWidth + (waveformProfile.size - 1) * gap
        val startX = (size.width - totalWidth) / 2f
        waveformProfile.forEachIndexed { index, base ->
            val speed = 1f + (index % 4) * 0.35f
            // Keeps each bar between 45% and 100% of its entry in waveformProfile, read as a
            // height in dp.
            val wave = 0.45f + 0.55f * (sin(phase * speed + index * 0.9f) * 0.5f + 0.5f)
            val targetHeight = base.dp.toPx() * wave
            // The idle height wobbles between 5.5 and 10.5 dp at half speed, so the bars keep some
            // motion even when inactive.
            val idleHeight = (8f + 2.5f * sin(phase * 0.5f + index * 0.7f)).dp.toPx()
            // Linear blend: at intensity 0 this is the idle height, and at intensity 1 it is the
            // full target height.
            val barHeight = idleHeight + (targetHeight - idleHeight) * intensity
            // Bars all sit at alpha 0.34 when idle. When fully active, they cycle through 0.64,
            // 0.78 and 0.92 by index.
            val alpha = 0.34f + intensity * (0.30f + (index % 3) * 0.14f)
            drawRoundRect(
                color = SteadyColors.Accent.copy(alpha = alpha),
                topLeft = Offset(startX + index * (barWidth + gap), (size.height - barHeight) / 2f),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2f),
            )
        }
    }
}

/**
 * Draws a steady glow and, while active, two thin rings that expand and fade out from the centre.
 */
@Composable
fun VoiceHalo(active: Boolean, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "voice-halo")
    val progress by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(2_400, easing = LinearEasing)), label = "voice-halo-progress")
    val presence by animateFloatAsState(if (active) 1f else 0f, tween(700), label = "voice-halo-strength")
    Canvas(modifier) {
        // Half the smaller side. The glow is drawn at 1.6 times this radius, so it reaches past
        // the box.
        val radius = size.minDimension / 2f
        drawCircle(
            brush = Brush.radialGradient(
                0f to SteadyColors.Glow.copy(alpha = 0.14f + presence * 0.12f),
                1f to Color.Transparent,
                center = center,
                radius = radius * 1.6f,
            ),
            radius = radius * 1.6f,
        )
        // Skips the rings once the fade-out has nearly finished, instead of drawing strokes you
        // cannot see.
        if (presence > 0.01f) {
            repeat(2) { index ->
                val value = (progress + index * 0.5f) % 1f
                drawCircle(
                    color = SteadyColors.Moon.copy(alpha = 0.32f * (1f - value) * presence),
                    radius = radius * (0.72f + value * 0.6f),
                    style = Stroke(1.dp.toPx()),
                )
            }
        }
    }
}

/**
 * Draws a circular progress ring that fills clockwise from the top to the given score. The score
 * is clamped to 0..1, so 0.5 fills half the circle.
 */
@Composable
fun ScoreRing(score: Float, modifier: Modifier = Modifier, color: Color = SteadyColors.Accent) {
    // Remembered across recompositions, so a new score animates on from the current arc instead of
    // restarting at zero.
    val animatedArc = remember { Animatable(0f) }
    // Restarts whenever score changes and cancels any run still in progress. The 250 ms delay
    // holds the arc still before each fill.
    LaunchedEffect(score) {
        animatedArc.animateTo(score.coerceIn(0f, 1f), tween(1_400, delayMillis = 250, easing = SteadyEaseOut))
    }
    Canvas(modifier) {
        // The stroke width scales with the ring's size: 5.5% of the smaller side.
        val stroke = size.minDimension * 0.055f
        drawArc(SteadyColors.Line, -90f, 360f, false, style = Stroke(stroke, cap = StrokeCap.Round))
        // A wider, faint copy of the progress arc that glows under the solid arc drawn next.
        drawArc(SteadyColors.Glow.copy(alpha = 0.18f), -90f, animatedArc.value * 360f, false, style = Stroke(stroke * 3.2f, cap = StrokeCap.Round))
        drawArc(color, -90f, animatedArc.value * 360f, false, style = Stroke(stroke, cap = StrokeCap.Round))
    }
}

/**
 * Shows signals as dots on an ellipse around a centre node, with lines for their links. Tapping a
 * dot or line, or using a matching accessibility action, reports a MemorySelection. Once
 * selectedId is set, the map shows only the nodes related to it and labels them.
 */
@Composable
fun MemoryGraph(
    modifier: Modifier = Modifier,
    signals: List<MemorySignal> = emptyList(),
    edges: List<MemoryEdge> = emptyList(),
    selectedId: String? = null,
    onSelectionChanged: (MemorySelection?) -> Unit = {},
    centerContent: (@Composable () -> Unit)? = null,
) {
    val density = LocalDensity.current
    // Tap tolerances are set in dp and converted to pixels, so hit areas feel the same size on any
    // screen density.
    val nodeTapRadius = with(density) { 22.dp.toPx() }
    val connectionTapSlop = with(density) { 16.dp.toPx() }
    // Drops blank and repeated ids, as memoryGraphLayout does, so the accessibility actions list
    // the same nodes that are drawn.
    val normalizedNodes = remember(signals) { signals.filter { it.id.isNotBlank() }.distinctBy { it.id } }
    val normalizedEdges = remember(normalizedNodes, edges) { memoryEdgesForSignals(normalizedNodes, edges) }
    val nodeById = remember(normalizedNodes) { normalizedNodes.associateBy(MemorySignal::id) }
    // Builds the semantics block once per change in data, selection or callback. It offers a
    // custom action for the centre, for each signal and for each link, so screen-reader users can
    // make every selection a tap can make.
    val memoryMapSemantics = remember(normalizedNodes, normalizedEdges, nodeById, selectedId, onSelectionChanged) {
        val descriptionWhenEmpty = "No practice signals have been recorded yet."
        val signalsDescription = "These signals come from feedback on your completed rehearsals."
        val canvasDescription =
            if (normalizedNodes.isEmpty()) {
                "Practice memory map. No practice signals have been recorded yet."
            } else {
                "Practice memory map with ${normalizedNodes.size} recorded signals and ${normalizedEdges.size} recorded links."
            }
        val rootSemanticsNode: SemanticsPropertyReceiver.() -> Unit = {
            contentDescription = canvasDescription
            customActions = buildList {
                add(
                    CustomAccessibilityAction("Show practice summary") {
                        // Matches the MemorySelection a tap on the centre node produces: id
                        // "steady" and kind CENTER.
                        onSelectionChanged(
                            MemorySelection(
                                id = "steady",
                                kind = "CENTER",
                                title = "Your practice",
                                detail = if (normalizedNodes.isEmpty()) descriptionWhenEmpty else signalsDescription,
                                personalizedDetail = if (normalizedNodes.isEmpty()) descriptionWhenEmpty else signalsDescription,
                            ),
                        )
                        true
                    },
                )
                // Each signal action selects that node by its id, so visibleMemoryNodes will then
                // show it together with its neighbours.
                normalizedNodes.forEach { signal ->
                    add(
                        CustomAccessibilityAction("Show recorded signal: ${signal.title}") {
                            onSelectionChanged(
                                MemorySelection(
                                    id = signal.id,
                                    kind = "NODE",
                                    title = signal.title,
                                    detail = signal.detail,
                                    personalizedDetail = signal.detail,
                                    category = signal.category,
                                ),
                            )
                            true
                        },
                    )
                }
                // Link actions use the "from:to" id format that memoryGraphLayout gives
                // connections, so the selection matches a drawn line. An endpoint missing from
                // nodeById is described as the centre.
                normalizedEdges.forEach { connection ->
                    val from = nodeById[connection.from]?.title ?: "Your practice"
                    val to = nodeById[connection.to]?.title ?: "Your practice"
                    add(
                        CustomAccessibilityAction("Show recorded link: ${connection.label.ifBlank { "$from and $to" }}") {
                            onSelectionChanged(
                                MemorySelection(
                                    id = "${connection.from}:${connection.to}",
                                    kind = "CONNECTION",
                                    title = connection.label.ifBlank { "$from and $to" },
                                    detail = "This link is included in your saved practice projection.",
                                    personalizedDetail = "This link is included in your saved practice projection.",
                                    category = (nodeById[connection.from] ?: nodeById[connection.to])?.category ?: MemoryCategory.OTHER,
                                ),
                            )
                            true
                        },
                    )
                }
                // Only offered while something is selected, since clearing sends null, which the
                // map already treats as nothing selected.
                if (selectedId != null) {
                    add(
                        CustomAccessibilityAction("Clear memory map selection") {
                            onSelectionChanged(null)
                            true
                        },
                    )
                }
            }
        }
        rootSemanticsNode
    }
    BoxWithConstraints(
        modifier
            .semantics(mergeDescendants = false, properties = memoryMapSemantics)
            .pointerInput(selectedId, signals, edges, nodeTapRadius, connectionTapSlop, onSelectionChanged) {
                detectTapGestures { tap ->
                    val (nodes, connections) = memoryGraphLayout(size.width.toFloat(), size.height.toFloat(), signals, edges)
                    val tappableNodes = visibleMemoryNodes(nodes, connections, selectedId)
                    val tappableIds = tappableNodes.map { it.id }.toSet()
                    // Only nodes that are currently shown can be hit. If several are within 22 dp,
                    // the nearest one wins.
                    val tappedNode = tappableNodes
                        .filter { distanceBetween(tap, it.position) <= nodeTapRadius }
                        .minByOrNull { distanceBetween(tap, it.position) }
                    // A line is tappable only when both of its ends are shown, which is the same
                    // rule the drawing uses.
                    val tappedConnection = connections
                        .filter { it.fromId in tappableIds && it.toId in tappableIds }
                        .filter { distanceToSegment(tap, it.from, it.to) <= connectionTapSlop }
                        .minByOrNull { distanceToSegment(tap, it.from, it.to) }
                    when {
                        // A node beats a line when the tap is near both. The centre reports as
                        // CENTER, and every other node reports as NODE.
                        tappedNode != null ->
                            onSelectionChanged(
                                MemorySelection(
                                    id = tappedNode.id,
                                    kind = if (tappedNode.id == "steady") "CENTER" else "NODE",
                                    title = tappedNode.title,
                                    detail = tappedNode.detail,
                                    personalizedDetail = tappedNode.detail,
                                    category = tappedNode.category,
                                ),
                            )
                        // A tap that hits nothing falls to the else branch and clears the
                        // selection.
                        tappedConnection != null ->
                            onSelectionChanged(
                                MemorySelection(
                                    id = tappedConnection.id,
                                    kind = "CONNECTION",
                                    title = tappedConnection.title,
                                    detail = tappedConnection.detail,
                                    personalizedDetail = tappedConnection.detail,
                                    category = tappedConnection.category,
                                ),
                            )
                        else -> onSelectionChanged(null)
                    }
                }
            },
    ) {
        val widthPx = with(density) { maxWidth.toPx() }
        val heightPx = with(density) { maxHeight.toPx() }
        // Caches the layout for the current pixel size and data, since the Canvas and labels below
        // both read it.
        val layout = remember(widthPx, heightPx, signals, edges) { memoryGraphLayout(widthPx, heightPx, signals, edges) }
        val nodes = layout.first
        val connections = layout.second
        // The reveal chain: the nodes shown for the selection, then their ids, then only the
        // connections whose two ends are both shown.
        val revealedNodes = remember(nodes, connections, selectedId) { visibleMemoryNodes(nodes, connections, selectedId) }
        val revealedNodeIds = remember(revealedNodes) { revealedNodes.map { it.id }.toSet() }
        val revealedConnections = remember(connections, revealedNodeIds) { connections.filter { it.fromId in revealedNodeIds && it.toId in revealedNodeIds } }
        Canvas(Modifier.fillMaxSize()) {
            // memoryGraphLayout always puts the centre node first, so this list is never empty.
            val center = nodes.first()
            // Lines are drawn first so that the dots cover their ends. A selected line is drawn
            // thicker and darker.
            revealedConnections.forEach { connection ->
                val isSelected = connection.id == selectedId
                drawLine(
                    if (isSelected) SteadyColors.MutedInk else connection.color.copy(alpha = 0.25f),
                    connection.from,
                    connection.to,
                    if (isSelected) 2.4f else 1.05f,
                    cap = StrokeCap.Round,
                )
            }
            // The centre is skipped here and drawn last, so it stays on top of everything else.
            revealedNodes.filter { it.id != center.id }.forEach { node ->
                val isSelected = node.id == selectedId
                // A node with 0 observations has radius 5 − 0.8 = 4.2 and gets no faint halo. One
                // or more observations gives a radius of at least 5.
                if (node.radius >= 4.5f) {
                    drawCircle(node.color.copy(alpha = 0.08f), node.radius + 7f, node.position)
                }
                if (isSelected) {
                    drawCircle(SteadyColors.Line, node.radius + 6f, node.position, style = Stroke(1.4f))
                }
                drawCircle(node.color, node.radius, node.position)
                drawCircle(
                    color = SteadyColors.Canvas,
                    radius = (node.radius * 0.30f).coerceAtLeast(1.2f),
                    center = node.position,
                )
            }
            // The centre's ring and dot grow slightly when the centre itself is selected.
            val centerSelected = center.id == selectedId
            drawCircle(
                if (centerSelected) SteadyColors.MutedInk else SteadyColors.Line,
                if (centerSelected) 20f else 16f,
                center.position,
                style = Stroke(1.5f),
            )
            drawCircle(SteadyColors.Ink, if (centerSelected) 10f else 9f, center.position)
            drawCircle(
                SteadyColors.Canvas,
                3f,
                center.position,
            )
        }
        // Labels only show while something is selected, and only for revealed signal nodes that
        // have a label.
        revealedNodes.filter { it.id != "steady" && selectedId != null && it.label.isNotEmpty() }.forEach { node ->
            val labelWidth = 96.dp
            val labelWidthPx = with(density) { labelWidth.toPx() }
            // Centres the 96 dp label under the node, then clamps it so it never runs past the
            // left or right edge.
            val x = (node.position.x - labelWidthPx / 2f).coerceIn(0f, widthPx - labelWidthPx)
            // Places the label 5 px below the dot, clamped to stay inside the vertical bounds.
            val y = (node.position.y + node.radius + 5f).coerceIn(2f, heightPx - 14f)
            Text(
                node.label,
                Modifier.offset { IntOffset(x.roundToInt(), y.roundToInt()) }
                    .width(labelWidth),
                color = node.color.copy(alpha = 0.90f),
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, letterSpacing = 0.1.sp),
                textAlign = TextAlign.Center,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Optional content placed over the centre of the map, composed after the labels.
        centerContent?.let { content ->
            Box(Modifier.align(Alignment.Center), contentAlignment = Alignment.Center) { content() }
        }
    }
}

/**
 * Picks which nodes to show, keeping their original order so the centre stays first. With no
 * selection, all nodes show. A selected node shows with its neighbours and the centre. A selected
 * link shows its two ends and the centre. An id that matches nothing leaves only the centre.
 */
internal fun visibleMemoryNodes(
    nodes: List<MemoryGraphNode>,
    connections: List<MemoryGraphConnection>,
    selectedId: String?,
): List<MemoryGraphNode> {
    val relevantIds =
        if (selectedId == null) {
            nodes.map { it.id }.toSet()
        } else {
            val selectedNode = nodes.firstOrNull { it.id == selectedId }
            val selectedConnection = connections.firstOrNull { it.id == selectedId }
            when {
                // Node ids are checked before connection ids, so if a node and a connection share
                // an id, the node wins.
                selectedNode != null -> connectedMemoryIds(selectedNode.id, connections) + selectedNode.id + "steady"
                selectedConnection != null -> setOf("steady", selectedConnection.fromId, selectedConnection.toId)
                else -> setOf("steady")
            }
        }
    return nodes.filter { it.id in relevantIds }
}

/**
 * Collects the ids at the other end of every connection that touches nodeId, in either direction.
 */
private fun connectedMemoryIds(
    nodeId: String,
    connections: List<MemoryGraphConnection>,
): Set<String> =
    buildSet {
        // The when tests fromId first, so a connection that starts at nodeId adds its toId and the
        // toId branch is not checked.
        connections.forEach { connection ->
            when (nodeId) {
                connection.fromId -> add(connection.toId)
                connection.toId -> add(connection.fromId)
            }
        }
    }

/**
 * Places a centre node at the middle and spreads the valid signals evenly on an ellipse around it.
 * It then turns edges into connections between the placed nodes. The output is a pure function of
 * its inputs, so the Canvas and the tap handler get matching positions.
 */
internal fun memoryGraphLayout(
    width: Float,
    height: Float,
    signals: List<MemorySignal>,
    edges: List<MemoryEdge>,
): Pair<List<MemoryGraphNode>, List<MemoryGraphConnection>> {
    // The centre's detail text depends on the raw signals list being empty, before any blank ids
    // are filtered out.
    val cx = width * 0.50f
    val cy = height * 0.50f
    val center =
        MemoryGraphNode(
            id = "steady",
            title = "Your practice",
            detail =
                if (signals.isEmpty()) {
                    "No practice signals have been recorded yet."
                } else {
                    "These signals come from feedback on your completed rehearsals."
                },
            position = Offset(cx, cy),
            radius = 9f,
            color = SteadyColors.Ink,
            label = "",
        )
    val graphSignals = signals.filter { it.id.isNotBlank() }.distinctBy { it.id }
    // For example, with four signals the angles are −90°, 0°, 90° and 180°, which places them at
    // the top, right, bottom and left. The ellipse's radii are 40% of the width and 37% of the
    // height.
    val nodes =
        listOf(center) +
            graphSignals.mapIndexed { index, signal ->
                // Signals sit on an ellipse around the centre, starting at the top.
                val angle =
                    -PI / 2 + index * 2 * PI / graphSignals.size
                MemoryGraphNode(
                    id = signal.id,
                    title = signal.title,
                    detail = signal.detail,
                    position =
                        Offset(
                            cx + (width * 0.40 * cos(angle)).toFloat(),
                            cy + (height * 0.37 * sin(angle)).toFloat(),
                        ),
                    radius = 5f + ((signal.observations.coerceAtMost(5) - 1) * 0.8f),
                    color = signal.category.color,
                    label = signal.label,
                    category = signal.category,
                )
            }
    // The id index also covers the centre, so edges that point to the centre's id resolve to it.
    val nodeById = nodes.associateBy(MemoryGraphNode::id)
    // Edges are dropped if either end has no placed node, or if both ends are the same node.
    val connections =
        memoryEdgesForSignals(graphSignals, edges).mapNotNull { edge ->
            val from = nodeById[edge.from] ?: return@mapNotNull null
            val to = nodeById[edge.to] ?: return@mapNotNull null
            if (from.id == to.id) return@mapNotNull null
            // The colour and category come from the signal end, taking the other end when the link
            // starts at the centre.
            MemoryGraphConnection(
                id = "${edge.from}:${edge.to}",
                fromId = from.id,
                toId = to.id,
                from = from.position,
                to = to.position,
                title = edge.label.ifBlank { "${from.title} and ${to.title}" },
                detail = "This link is included in your saved practice projection.",
                color = if (from.id == "steady") to.color else from.color,
                category = if (from.id == "steady") to.category else from.category,
            )
        }
    return nodes to connections
}

/**
 * Plain Euclidean distance in pixels, used for node hit tests.
 */
internal fun distanceBetween(first: Offset, second: Offset): Float {
    val dx = first.x - second.x
    val dy = first.y - second.y
    return sqrt(dx * dx + dy * dy)
}

/**
 * Projects the point onto the segment and measures the distance to that projection. The projection
 * parameter is clamped to the segment's ends.
 */
internal fun distanceToSegment(point: Offset, start: Offset, end: Offset): Float {
    val segmentX = end.x - start.x
    val segmentY = end.y - start.y
    val squaredLength = segmentX * segmentX + segmentY * segmentY
    // A zero-length segment has no direction, so the distance falls back to the distance from its
    // one point.
    if (squaredLength == 0f) return distanceBetween(point, start)
    // Clamping keeps the nearest point on the segment itself. For example, for the segment
    // (0,0)→(10,0) and the point (15,3), the parameter 1.5 clamps to 1, and the distance is
    // √(25+9) ≈ 5.83.
    val parameter = (((point.x - start.x) * segmentX + (point.y - start.y) * segmentY) / squaredLength).coerceIn(0f, 1f)
    val projection = Offset(start.x + segmentX * parameter, start.y + segmentY * parameter)
    return distanceBetween(point, projection)
}
