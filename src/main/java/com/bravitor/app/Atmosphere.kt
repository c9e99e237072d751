/*
 * Draws an animated night sky on a Canvas and supplies small Modifier helpers for press feedback,
 * scroll edge fades, a glow shadow and entry reveals. A SkyState is the shared hub: the frame loop
 * in NightSkyBackdrop writes elapsed seconds into it, observeSkyTouches stamps the latest press
 * position with that same clock, and the Canvas reads both when it draws. It uses them to twinkle
 * stars, ripple stars around a touch, drift clouds, and schedule the shooting star and the flock.
 * Per-cycle variety comes from hash01 keyed on the cycle number, so a cycle's path stays fixed
 * across its frames. Touches only show when the same SkyState goes to both NightSkyBackdrop and
 * observeSkyTouches.
 */
package com.bravitor.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

// Ease-out curve shared by the app's enter animations.
val SteadyEaseOut = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)

// Star tints.
private val StarWhite = Color(0xFFF1F5FF)
private val StarBlue = Color(0xFFA9C4FF)
private val StarPale = Color(0xFFD4E0FF)

/**
 * Kept with remember, not rememberSaveable, so the state survives recomposition but not a
 * configuration change.
 */
@Composable
fun rememberSkyState(): SkyState = remember { SkyState() }

/**
 * Listens in the Initial pass and never consumes, so it sees presses before children do and leaves
 * them for the children to handle. Keying pointerInput on sky restarts the listener when a
 * different SkyState is passed.
 */
fun Modifier.observeSkyTouches(sky: SkyState): Modifier = pointerInput(sky) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Only the first pointer is tracked. Every pressed event, moves included, refreshes
            // touch and touchAt, so dragging keeps the ripple alive under the finger.
            event.changes.firstOrNull()?.let { change ->
                if (change.pressed) {
                    sky.touch = change.position
                    sky.touchAt = sky.seconds
                }
            }
        }
    }
}

/**
 * Random(seed) makes the field deterministic: the same seed always yields the same stars.
 */
private fun buildStars(count: Int, seed: Int): List<SkyStar> {
    val random = Random(seed)
    return List(count) {
        // About 9% of stars are bright; their alpha of 0.95–1.40 can exceed 1 until the clamp in
        // the draw loop.
        val bright = random.nextFloat() < 0.09f
        SkyStar(
            x = random.nextFloat(),
            // Skewed toward the top of the sky.
            y = random.nextFloat().pow(1.45f),
            alpha = if (bright) 0.95f + random.nextFloat() * 0.45f else 0.35f + random.nextFloat() * 0.55f,
            depth = if (bright) 0.62f + random.nextFloat() * 0.3f else 0.16f + random.nextFloat() * 0.42f,
            radiusDp = 0.18f + random.nextFloat() * 0.75f,
            phase = random.nextFloat() * TwoPi,
            speed = 0.25f + random.nextFloat() * 0.75f,
            tint = when (random.nextInt(5)) {
                // Two of five values pick white, two pale and one blue.
                0, 1 -> StarWhite
                2, 3 -> StarPale
                else -> StarBlue
            }
        )
    }
}

/**
 * Animated night sky drawn behind the app's screens. [calm] dims the stars
 * and fades out the shooting star and the flock.
 */
@Composable
fun NightSkyBackdrop(
    sky: SkyState,
    modifier: Modifier = Modifier,
    calm: Boolean = false,
) {
    // The fixed seed keeps the layout identical on every composition; remember avoids rebuilding
    // the 120 stars on recomposition.
    val stars = remember { buildStars(120, seed = 7) }
    // The 0.55 offset starts the second cloud a little over half a cycle ahead of the first.
    val clouds = remember {
        listOf(
            SkyCloud(y = 0.18f, period = 140f, scale = 1.25f, offset = 0f),
            SkyCloud(y = 0.46f, period = 190f, scale = 0.95f, offset = 0.55f)
        )
    }
    // Goes from 0 to 1 over 1400 ms as calm turns on. Stars dim by up to 35% and the shooting star
    // and flock fade with 1 − calmProgress.
    val calmProgress by animateFloatAsState(
        targetValue = if (calm) 1f else 0f,
        animationSpec = tween(1400),
        label = "sky-calm"
    )

    // Keyed on sky, so a new SkyState restarts the clock. Seconds are measured from the first
    // frame after the effect starts.
    LaunchedEffect(sky) {
        val origin = withFrameNanos { it }
        while (true) {
            // Nanoseconds to seconds, for example 2_500_000_000 ns becomes 2.5f.
            withFrameNanos { sky.seconds = (it - origin) / 1_000_000_000f }
        }
    }

    Canvas(modifier = modifier) {
        val time = sky.seconds
        val w = size.width
        val h = size.height

        // Base night gradient.
        drawRect(
            brush = Brush.verticalGradient(
                0f to Color(0xFF040710),
                0.55f to SteadyColors.Canvas,
                1f to SteadyColors.CanvasDeep
            )
        )

        // Dim moon presence, breathing slowly.
        val breath = 0.5f + 0.5f * sin(time * TwoPi / 16f)
        // breath cycles 0→1→0 every 16 s. The moon glow peaks when the left glow is faintest,
        // because that one uses 1 − breath.
        drawRadialGlow(
            center = Offset(w * 0.86f, h * 0.04f),
            radius = w * 1.05f,
            color = SteadyColors.Glow,
            alpha = 0.085f + 0.025f * breath
        )
        // Faint blue glow on the left, nearly invisible.
        drawRadialGlow(
            center = Offset(w * 0.08f, h * 0.44f),
            radius = w * 0.85f,
            color = Color(0xFF3B5AA8),
            alpha = 0.035f + 0.012f * (1f - breath)
        )
        // Faint glow at the horizon.
        drawRadialGlow(
            center = Offset(w * 0.5f, h * 1.08f),
            radius = w * 0.95f,
            color = Color(0xFF1E3170),
            alpha = 0.05f
        )

        // The ripple fades quadratically over 1.8 s: at age 0.9 s fade is 0.5 and strength 0.25.
        // Negative ages, with touchAt ahead of the clock, count as no touch.
        val touchAge = time - sky.touchAt
        val touchStrength = if (sky.touch != Offset.Unspecified && touchAge in 0f..1.8f) {
            val fade = 1f - touchAge / 1.8f
            fade * fade
        } else 0f
        val touchRadius = 150.dp.toPx()

        // Starfield with per-star twinkle and a fade toward the horizon.
        val horizonFade = 0.62f
        // Full calm drops the base from 0.55 to about 0.36.
        val baseAlpha = 0.55f * (1f - 0.35f * calmProgress)
        for (star in stars) {
            val x = star.x * w
            val y = star.y * h
            // With s the sine value, twinkle is 0.55 + 0.45·s² on the positive half and 0.55 +
            // 0.27·s² on the negative half, so it stays within 0.55–1.0. The period is 2/speed
            // seconds, so 2–8 s across the speed range.
            val twinkle = 0.55f + 0.45f * sin(time * star.speed * TwoPi * 0.5f + star.phase).let {
                it * it * (if (it > 0f) 1f else 0.6f)
            }
            // Alpha falls from ×1.0 at the top to ×0.38 at the bottom edge.
            val fade = 1f - (y / h) * horizonFade
            var alpha = star.alpha * twinkle * fade * baseAlpha
            var radius = star.radiusDp.dp.toPx()

            if (touchStrength > 0f) {
                val dx = x - sky.touch.x
                val dy = y - sky.touch.y
                val distance = sqrt(dx * dx + dy * dy)
                if (distance < touchRadius) {
                    // The ripple is linear in distance: a star halfway to the edge of the radius
                    // at full strength gains 0.275 alpha and grows 1.35×.
                    val ripple = (1f - distance / touchRadius) * touchStrength
                    alpha = alpha + ripple * 0.55f
                    radius *= 1f + ripple * 0.7f
                }
            }
            // Bright stars and ripples can push alpha above 1, which Color.copy would reject.
            alpha = alpha.coerceIn(0f, 1f)

            // A soft bloom around the brightest stars.
            if (star.radiusDp > 0.9f) {
                // radiusDp tops out at 0.93, so only about 4% of stars pass the 0.9 test. Their
                // bloom is three times the radius at 8% of the star's alpha.
                drawCircle(
                    color = star.tint.copy(alpha = alpha * 0.08f),
                    radius = radius * 3f,
                    center = Offset(x, y)
                )
            }
            drawCircle(
                color = star.tint.copy(alpha = alpha),
                radius = radius,
                center = Offset(x, y)
            )
        }

        // Clouds barely seen through the haze.
        for (cloud in clouds) {
            // cycle is the cloud's fractional position and wraps every period. With time 70,
            // period 140 and offset 0 it is 0.5, which puts x at 0.5w. x ranges from −0.6w to
            // 1.6w.
            val cycle = (time / cloud.period + cloud.offset) % 1f
            val x = -w * 0.6f + cycle * w * 2.2f
            val y = cloud.y * h
            drawRadialGlow(
                center = Offset(x, y),
                radius = w * 0.55f * cloud.scale,
                color = SteadyColors.CanvasDeep,
                alpha = 0.55f
            )
        }

        val strength = 1f - calmProgress
        // Below 1% strength both effects are skipped instead of drawn nearly invisible.
        if (strength > 0.01f) {
            drawShootingStar(time, strength = strength)
            drawFlock(time, strength = strength)
        }
    }
}

/**
 * Fills a circle with a radial gradient: full alpha at the center, 42% of it at 45% of the radius,
 * and transparent at the edge.
 */
private fun DrawScope.drawRadialGlow(center: Offset, radius: Float, color: Color, alpha: Float) {
    drawCircle(
        brush = Brush.radialGradient(
            colorStops = arrayOf(
                0f to color.copy(alpha = alpha),
                0.45f to color.copy(alpha = alpha * 0.42f),
                1f to Color.Transparent
            ),
            center = center,
            radius = radius
        ),
        radius = radius,
        center = center
    )
}

private fun DrawScope.drawShootingStar(time: Float, strength: Float) {
    val period = 14f
    // The 14 s period is split into a whole cycle index and the phase within it. Skipping cycle 0
    // makes the first streak appear at 14 s.
    val cycle = floor(time / period).toInt()
    val phase = time - cycle * period
    // Visible roughly 0.95 seconds per cycle, then silence until the next;
    // the very first cycle stays empty.
    if (phase > 0.95f || cycle == 0) return
    val progress = (phase / 0.95f).coerceIn(0f, 1f)
    // Ease-out: at progress 0.5 the head is already 78% along the streak.
    val eased = 1f - (1f - progress).pow(2.2f)
    val w = size.width
    val h = size.height

    // Each cycle gets its own start point and heading from a stable hash,
    // always travelling down and to the left.
    val startX = w * (0.35f + 0.6f * hash01(cycle))
    // Distinct hash keys give start x, start y and angle independent values. Start x lies in
    // 0.35w–0.95w and start y in 0.04h–0.28h.
    val startY = h * (0.04f + 0.24f * hash01(cycle * 31 + 7))
    // 0.78π to 0.88π radians gives a negative cosine and a positive sine, so the head moves left
    // and down in screen coordinates.
    val angle = (Math.PI * (0.78f + 0.1f * hash01(cycle * 17 + 3))).toFloat()
    val streak = w * 0.42f
    val end = Offset(startX + cos(angle) * streak * eased, startY + sin(angle) * streak * eased)
    // The tail trails the head by 28% of the streak length at the start, shrinking to 14% by the
    // end.
    val tail = Offset(
        end.x - cos(angle) * streak * 0.28f * (1f - progress * 0.5f),
        end.y - sin(angle) * streak * 0.28f * (1f - progress * 0.5f)
    )
    // Alpha ramps up over the first 20% of progress, then falls linearly to zero. At progress 0.6
    // it is 0.5.
    val streakAlpha = (if (progress < 0.2f) progress / 0.2f else (1f - progress) / 0.8f)
        .coerceIn(0f, 1f) * strength

    drawLine(
        brush = Brush.linearGradient(
            0f to Color.Transparent,
            1f to StarWhite.copy(alpha = streakAlpha * 0.6f),
            start = tail,
            end = end
        ),
        start = tail,
        end = end,
        strokeWidth = 1.2.dp.toPx(),
        cap = StrokeCap.Round
    )
    drawCircle(color = StarWhite.copy(alpha = streakAlpha * 0.85f), radius = 1.1.dp.toPx(), center = end)
}

private fun DrawScope.drawFlock(time: Float, strength: Float) {
    val period = 42f
    // Shifting time by 20 s makes the first flight start at 20 s. Each 42 s cycle flies for 22 s,
    // then stays empty.
    val cycle = floor((time - 20f) / period).toInt()
    val phase = time - 20f - cycle * period
    if (phase > 22f) return
    val progress = phase / 22f
    // About 60% of flights enter from the left.
    val fromLeft = hash01(cycle * 13 + 1) > 0.4f
    val w = size.width
    val h = size.height
    val baseY = h * (0.10f + 0.16f * hash01(cycle * 7 + 5))
    // The leader travels from −0.15w to 1.15w, or the reverse, so it starts and ends past the
    // edges.
    val sweep = if (fromLeft) -w * 0.15f + w * progress * 1.3f else w * 1.15f - w * progress * 1.3f
    // Trailing birds sit behind the leader relative to its heading.
    val direction = if (fromLeft) -1f else 1f
    // Fades in and out over the first and last 12% of the flight: at progress 0.06 fade is 0.5.
    val fade = (min(progress / 0.12f, (1f - progress) / 0.12f)).coerceIn(0f, 1f) * strength
    val color = SteadyColors.Moon.copy(alpha = 0.34f * fade)
    val span = 5.5.dp.toPx()
    val stroke = Stroke(width = 0.9.dp.toPx(), cap = StrokeCap.Round)

    // Five strokes in a staggered vee. Wings flap on separate phases and the
    // whole group bobs.
    val offsets = listOf(
        0f to 0f, 1f to 1f, 1f to -1f, 2f to 1.9f, 2.2f to -2.1f
    )
    for ((index, pair) in offsets.withIndex()) {
        val (depth, height) = pair
        // Each bird bobs ±2 dp on its own phase.
        val bob = sin(time * 1.3f + index * 1.7f) * 2.dp.toPx()
        // depth moves a bird back along the line of flight and slightly down. height spreads the
        // birds into the two arms of the vee.
        val cx = sweep + direction * depth * span * 2.6f
        val cy = baseY + height * span * 1.6f + bob + depth * span * 0.4f
        // The flap swings between −0.4 and +0.7 span at about 1.1 Hz, a little faster for each
        // later bird.
        val flap = (sin(time * TwoPi * (1.1f + index * 0.07f) + index) * 0.55f + 0.15f) * span
        val width = span * (1f - index * 0.06f)
        // Two quadratic curves meet at the body point (cx, cy). The wingtips rise and fall with
        // flap.
        val wing = Path().apply {
            moveTo(cx - width, cy - flap)
            quadraticTo(cx - width * 0.45f, cy - flap * 0.2f - width * 0.15f, cx, cy)
            quadraticTo(cx + width * 0.45f, cy - flap * 0.2f - width * 0.15f, cx + width, cy - flap)
        }
        drawPath(wing, color, style = stroke)
    }
}

/** A stable pseudo-random value in [0, 1] for a given integer. */
private fun hash01(value: Int): Float {
    // Int overflow wraps silently, which the mixing steps rely on. ushr shifts in zeros, so
    // negative values mix the same way as positive ones.
    val mixed = (value * 374761393 + 668265263).let {
        var v = it
        v = (v xor (v ushr 13)) * 1274126177
        v xor (v ushr 16)
    }
    // The low 24 bits are divided by their maximum, giving a value in [0, 1] with both ends
    // reachable.
    return ((mixed and 0xFFFFFF).toFloat()) / 0xFFFFFF.toFloat()
}

private fun Float.pow(exponent: Float): Float = Math.pow(this.toDouble(), exponent.toDouble()).toFloat()
private val TwoPi = (Math.PI * 2.0).toFloat()

/**
 * Press feedback that scales from the center. Applied through graphicsLayer
 * so it never triggers relayout.
 */
fun Modifier.pressScale(interactionSource: InteractionSource, pressedScale: Float = 0.975f): Modifier = composed {
    // composed gives each use site its own pressed state and animation.
    val pressed by interactionSource.collectIsPressedAsState()
    // A damping ratio below 1 lets the scale overshoot slightly on release.
    val scale by animateFloatAsState(
        targetValue = if (pressed) pressedScale else 1f,
        animationSpec = spring(dampingRatio = 0.62f, stiffness = 650f),
        label = "press-scale"
    )
    graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}

/**
 * Fades the top and bottom edges of a scrolling container to transparent.
 * The fade only appears on an edge that actually has more content to reveal.
 */
fun Modifier.scrollEdgeFade(
    state: ScrollableState,
    top: Dp = 6.dp,
    bottom: Dp = 36.dp
): Modifier = graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent {
        // Offscreen compositing makes the DstIn rects below mask only this layer's content;
        // without it they would also erase what lies behind. DstIn keeps the content where the
        // gradient is opaque.
        drawContent()
        if (state.canScrollBackward) {
            // The top band runs from transparent at y = 0 to opaque at the top inset.
            val px = top.toPx()
            drawRect(
                brush = Brush.verticalGradient(0f to Color.Transparent, 1f to Color.Black, startY = 0f, endY = px),
                size = Size(size.width, px),
                blendMode = BlendMode.DstIn
            )
        }
        if (state.canScrollForward) {
            // The bottom band mirrors the top one over the last px of height.
            val px = bottom.toPx()
            drawRect(
                brush = Brush.verticalGradient(
                    0f to Color.Black,
                    1f to Color.Transparent,
                    startY = size.height - px,
                    endY = size.height
                ),
                topLeft = Offset(0f, size.height - px),
                size = Size(size.width, px),
                blendMode = BlendMode.DstIn
            )
        }
    }

/** A soft moonlight bloom behind a lit element. */
fun Modifier.moonGlow(shape: Shape): Modifier = this.shadow(
    elevation = 18.dp,
    shape = shape,
    spotColor = SteadyColors.Glow,
    ambientColor = SteadyColors.Glow
)

/**
 * The shared pressable surface: press scale plus the standard indication,
 * clipped to [shape].
 */
fun Modifier.pressClickable(
    shape: Shape = RectangleShape,
    enabled: Boolean = true,
    pressedScale: Float = 0.975f,
    onClick: () -> Unit
): Modifier = composed {
    // One interaction source feeds both the scale and clickable, so the scale follows exactly the
    // presses the click sees. Clipping before clickable keeps the indication inside the shape.
    val interaction = remember { MutableInteractionSource() }
    Modifier
        .pressScale(interaction, pressedScale)
        .clip(shape)
        .clickable(interactionSource = interaction, indication = LocalIndication.current, enabled = enabled, onClick = onClick)
}

/**
 * First-entry reveal: a short fade + 6 dp rise, delayed 40 ms plus 45 ms
 * per [index] step (capped at 8). The revealed flag is kept in
 * rememberSaveable, so a restored view does not animate again.
 */
fun Modifier.revealOnEnter(index: Int = 0): Modifier = composed {
    // If the element leaves before the animation ends, seen stays false and the reveal plays again
    // next time.
    var seen by rememberSaveable { mutableStateOf(false) }
    val progress = remember { Animatable(if (seen) 1f else 0f) }
    LaunchedEffect(Unit) {
        if (!seen) {
            progress.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 420, delayMillis = 40 + index.coerceIn(0, 8) * 45, easing = SteadyEaseOut)
            )
            seen = true
        }
    }
    graphicsLayer {
        alpha = progress.value
        // Starts 6 dp low and settles at 0 as progress reaches 1.
        translationY = (1f - progress.value) * 6.dp.toPx()
    }
}
