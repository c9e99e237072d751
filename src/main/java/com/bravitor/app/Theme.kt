/*
 * Builds the app's Material 3 dark theme from two parts: a fixed color scheme mapped mostly from
 * SteadyColors, and a typography where body and label roles use Jost while display, headline and
 * title roles use Fraunces or Jost, chosen by SteadyHeadingFont. SteadyTheme hands both to
 * MaterialTheme around its content. SteadyHeadingFont is a plain var, not Compose state, so
 * setting it never triggers recomposition. It must hold its value before the theme first composes
 * at a given call site.
 */
package com.bravitor.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravitor.app.resources.fraunces_300_light
import com.bravitor.app.resources.fraunces_400_regular
import com.bravitor.app.resources.jost_300_light
import com.bravitor.app.resources.jost_400_regular
import com.bravitor.app.resources.jost_500_medium
import com.bravitor.app.resources.jost_600_semibold
import com.bravitor.app.resources.Res

import org.jetbrains.compose.resources.Font

// The faint outline cards are drawn with.
val SteadyCardBorder = BorderStroke(1.dp, SteadyColors.CardEdge)

/**
 * Surface and surfaceContainerLow use a literal color that is not in SteadyColors. Any role not
 * set here keeps the darkColorScheme default.
 */
private val SteadyColorScheme = darkColorScheme(
    primary = SteadyColors.Accent,
    onPrimary = SteadyColors.Canvas,
    primaryContainer = SteadyColors.AccentSoft,
    onPrimaryContainer = SteadyColors.Ink,
    secondary = SteadyColors.Warm,
    onSecondary = SteadyColors.Canvas,
    background = SteadyColors.Canvas,
    onBackground = SteadyColors.Ink,
    surface = Color(0xFF06090F),
    onSurface = SteadyColors.Ink,
    surfaceVariant = SteadyColors.SurfaceRaised,
    onSurfaceVariant = SteadyColors.MutedInk,
    outline = SteadyColors.Line,
    outlineVariant = SteadyColors.Line,
    surfaceContainer = SteadyColors.SurfaceRaised,
    surfaceContainerHigh = SteadyColors.SurfaceRaised,
    surfaceContainerLow = Color(0xFF06090F),
    error = SteadyColors.Rust,
)

/**
 * Which family a heading wears. The body stays Jost; only the display, headline and
 * title roles move.
 */
var SteadyHeadingFont = "fraunces"

@Composable
private fun steadyTypography(): Typography {
    // The roles map to weight.
    val body = FontFamily(
        Font(Res.font.jost_300_light, FontWeight.Light),
        Font(Res.font.jost_400_regular, FontWeight.Normal),
        Font(Res.font.jost_500_medium, FontWeight.Medium),
        Font(Res.font.jost_600_semibold, FontWeight.SemiBold),
    )
    // Any value other than "fraunces", for example "jost", makes takeIf return null. The elvis
    // then falls back to body, so headings render in Jost.
    val display = FontFamily(
        Font(Res.font.fraunces_300_light, FontWeight.Light),
        Font(Res.font.fraunces_400_regular, FontWeight.Normal),
    ).takeIf { SteadyHeadingFont == "fraunces" } ?: body
    // Because remember has no keys, the Typography built in the first composition is kept. A later
    // change to SteadyHeadingFont is not picked up here.
    return remember {
        // Roles left out, such as displayLarge or labelMedium, keep Material's default styles
        // rather than these families.
        Typography(
        // Display and headline.
        displayMedium = TextStyle(fontFamily = display, fontWeight = FontWeight.Normal, fontSize = 24.sp, lineHeight = 26.sp, letterSpacing = (-0.25).sp),
        displaySmall = TextStyle(fontFamily = display, fontWeight = FontWeight.Normal, fontSize = 24.sp, lineHeight = 26.sp, letterSpacing = (-0.25).sp),
        headlineSmall = TextStyle(fontFamily = display, fontWeight = FontWeight.Normal, fontSize = 19.sp, lineHeight = 22.sp, letterSpacing = (-0.20).sp),
        // Titles.
        titleLarge = TextStyle(fontFamily = display, fontWeight = FontWeight.Normal, fontSize = 18.sp, lineHeight = 21.sp, letterSpacing = (-0.20).sp),
        titleMedium = TextStyle(fontFamily = display, fontWeight = FontWeight.Light, fontSize = 15.sp, lineHeight = 19.sp),
        // Body - Jost Light.
        bodyLarge = TextStyle(fontFamily = body, fontWeight = FontWeight.Light, fontSize = 15.sp, lineHeight = 22.sp),
        bodyMedium = TextStyle(fontFamily = body, fontWeight = FontWeight.Light, fontSize = 13.sp, lineHeight = 19.sp),
        bodySmall = TextStyle(fontFamily = body, fontWeight = FontWeight.Light, fontSize = 12.sp, lineHeight = 17.sp),
        // Labels.
        labelLarge = TextStyle(fontFamily = body, fontWeight = FontWeight.Normal, fontSize = 13.sp, lineHeight = 18.sp),
        labelSmall = TextStyle(fontFamily = body, fontWeight = FontWeight.Medium, fontSize = 11.sp, lineHeight = 15.sp, letterSpacing = 1.4.sp),
        )
    }
}

/**
 * Wrap screens in this so that MaterialTheme.colorScheme and typography resolve to the values
 * above.
 */
@Composable
fun SteadyTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = SteadyColorScheme,
        typography = steadyTypography(),
        content = content,
    )
}
