/*
 * Maps each AppThemeMode to an app colour set and a Material 3 colour scheme, then wraps content
 * in both. HacUmreTheme picks one of five CustomAppColors values and provides it through
 * LocalCustomColors. It then passes a dark or light Material scheme, plus typography, to
 * MaterialTheme.
 */
package com.example.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * This default applies only when no provider sits above the reader, such as previews or UI outside
 * HacUmreTheme, and its values match BlueNightColors. Because the local is static, a new provided
 * value recomposes the whole subtree.
 */
val LocalCustomColors = staticCompositionLocalOf {
    CustomAppColors(
        bg = BlueBg,
        card = BlueCard,
        cardElevated = BlueCardElevated,
        border = BlueBorder,
        textPrimary = BlueTextPrimary,
        textSecondary = BlueTextSecondary,
        textMuted = BlueTextMuted,
        accent = CyanAccent,
        gold = GoldAccent,
        panicRed = RedPanic,
        successGreen = GreenSuccess
    )
}

val BlueNightColors = CustomAppColors(
    bg = BlueBg,
    card = BlueCard,
    cardElevated = BlueCardElevated,
    border = BlueBorder,
    textPrimary = BlueTextPrimary,
    textSecondary = BlueTextSecondary,
    textMuted = BlueTextMuted,
    accent = CyanAccent,
    gold = GoldAccent,
    panicRed = RedPanic,
    successGreen = GreenSuccess
)

/**
 * Light palette: textMuted is textSecondary at 70% alpha rather than its own colour, so editing
 * EmeraldTextSecondary also changes muted text.
 */
val EmeraldLightColors = CustomAppColors(
    bg = EmeraldBg,
    card = EmeraldCard,
    cardElevated = EmeraldCardElevated,
    border = EmeraldBorder,
    textPrimary = EmeraldTextPrimary,
    textSecondary = EmeraldTextSecondary,
    textMuted = EmeraldTextSecondary.copy(alpha = 0.7f),
    accent = EmeraldPrimary,
    gold = Color(0xFFD97706), // Amber for text contrast on light backgrounds
    panicRed = RedPanic,
    successGreen = GreenSuccess
)

val RoseGoldColors = CustomAppColors(
    bg = RoseBg,
    card = RoseCard,
    cardElevated = RoseCardElevated,
    border = RoseBorder,
    textPrimary = RoseTextPrimary,
    textSecondary = RoseTextSecondary,
    textMuted = RoseTextSecondary.copy(alpha = 0.7f),
    accent = RosePrimary,
    gold = Color(0xFFE11D48), // Rose accent
    panicRed = RedPanic,
    successGreen = GreenSuccess
)

val ObsidianDarkColors = CustomAppColors(
    bg = DarkBg,
    card = DarkCard,
    cardElevated = DarkCardElevated,
    border = DarkBorder,
    textPrimary = DarkTextPrimary,
    textSecondary = DarkTextSecondary,
    textMuted = DarkTextSecondary.copy(alpha = 0.6f),
    accent = CyanAccent,
    gold = GoldAccent,
    panicRed = RedPanic,
    successGreen = GreenSuccess
)

/**
 * Uses literal colours with a pure black background, while accent and status colours are shared
 * with the other palettes.
 */
val AmoledBlackColors = CustomAppColors(
    bg = Color(0xFF000000),
    card = Color(0xFF0D0D0D),
    cardElevated = Color(0xFF171717),
    border = Color(0xFF262626),
    textPrimary = Color(0xFFF5F5F5),
    textSecondary = Color(0xFFA3A3A3),
    textMuted = Color(0xFF737373),
    accent = CyanAccent,
    gold = GoldAccent,
    panicRed = RedPanic,
    successGreen = GreenSuccess
)

/**
 * All three dark modes share this scheme, and it is built from the blue-night constants, so
 * Material components in Obsidian and AMOLED keep blue-night surfaces.
 */
private val DarkM3ColorScheme: ColorScheme = darkColorScheme(
    primary = CyanAccent,
    onPrimary = Color.Black,
    secondary = GoldAccent,
    onSecondary = Color.Black,
    tertiary = GreenSuccess,
    background = BlueBg,
    onBackground = BlueTextPrimary,
    surface = BlueCard,
    onSurface = BlueTextPrimary
)

/**
 * Both light modes share this scheme, so Material components in Rose Gold use the emerald primary
 * and backgrounds while its custom colours are rose.
 */
private val LightM3ColorScheme: ColorScheme = lightColorScheme(
    primary = EmeraldPrimary,
    onPrimary = Color.White,
    secondary = GoldAccent,
    onSecondary = Color.Black,
    tertiary = CyanAccent,
    background = EmeraldBg,
    onBackground = EmeraldTextPrimary,
    surface = EmeraldCard,
    onSurface = EmeraldTextPrimary
)

@Composable
fun HacUmreTheme(
    themeMode: AppThemeMode = AppThemeMode.BLUE_NIGHT,
    content: @Composable () -> Unit
) {
    // The when has no else branch, so every AppThemeMode value needs an entry here.
    val customColors = when (themeMode) {
        AppThemeMode.BLUE_NIGHT -> BlueNightColors
        AppThemeMode.EMERALD_LIGHT -> EmeraldLightColors
        AppThemeMode.ROSE_GOLD -> RoseGoldColors
        AppThemeMode.OBSIDIAN_DARK -> ObsidianDarkColors
        AppThemeMode.AMOLED_BLACK -> AmoledBlackColors
    }

    // Modes not listed, currently EMERALD_LIGHT and ROSE_GOLD, get the light scheme, so a new dark
    // mode must be added here.
    val isDark = themeMode == AppThemeMode.BLUE_NIGHT || themeMode == AppThemeMode.OBSIDIAN_DARK || themeMode == AppThemeMode.AMOLED_BLACK

    val materialColorScheme = if (isDark) {
        DarkM3ColorScheme
    } else {
        LightM3ColorScheme
    }

    // The provider wraps MaterialTheme so content sees both the custom colours and the Material
    // scheme.
    CompositionLocalProvider(LocalCustomColors provides customColors) {
        MaterialTheme(
            colorScheme = materialColorScheme,
            typography = typography,
            content = content
        )
    }
}
