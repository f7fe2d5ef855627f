/*
 * Declares top-level Compose colour constants: shared brand and status accents, then one group per
 * theme with background, card, elevated card, border and text shades. Each is built from a 32-bit
 * ARGB long whose leading ff byte makes it fully opaque.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// --- BRANDING & ACCENTS ---
public val GoldAccent: Color = Color(0xfffacc15)
public val GoldLight: Color = Color(0xfffef08a)
public val RedPanic: Color = Color(0xffdc2626) // Panic button red
public val RedPanicLight: Color = Color(0xfffee2e2)
public val GreenSuccess: Color = Color(0xff10b981)
public val CyanAccent: Color = Color(0xff38bdf8)
public val CyanGlow: Color = Color(0xff0ea5e9)

// --- THEME 1: Blue Night ---
public val BlueBg: Color = Color(0xff051115)
public val BlueCard: Color = Color(0xff0a232b) // Card Surface
public val BlueCardElevated: Color = Color(0xff103642) // Elevated card
public val BlueBorder: Color = Color(0xff1e4957)
/**
 * Same value as EmeraldBg, so Blue Night's primary text matches the Emerald Light background.
 */
public val BlueTextPrimary: Color = Color(0xfff0fdf4)
public val BlueTextSecondary: Color = Color(0xff94a3b8)
/**
 * Only the Blue Night group defines a muted third text shade.
 */
public val BlueTextMuted: Color = Color(0xff64748b)

// --- THEME 2: Emerald Light ---
public val EmeraldBg: Color = Color(0xfff0fdf4)
/**
 * Same white value as RoseCard, so the two light themes share a plain card surface.
 */
public val EmeraldCard: Color = Color(0xffffffff) // White card
public val EmeraldCardElevated: Color = Color(0xffecfdf5)
public val EmeraldBorder: Color = Color(0xffd1fae5)
public val EmeraldTextPrimary: Color = Color(0xff064e3b)
public val EmeraldTextSecondary: Color = Color(0xff047857)
/**
 * Emerald Light and Rose Gold each add a Primary colour that the other theme groups lack.
 */
public val EmeraldPrimary: Color = Color(0xff059669)

// --- THEME 3: Rose Gold ---
public val RoseBg: Color = Color(0xfffff1f2)
public val RoseCard: Color = Color(0xffffffff) // White card
public val RoseCardElevated: Color = Color(0xffffe4e6)
public val RoseBorder: Color = Color(0xfffecdd3)
public val RoseTextPrimary: Color = Color(0xff881337)
public val RoseTextSecondary: Color = Color(0xffbe123c)
public val RosePrimary: Color = Color(0xffe11d48)

// --- THEME 4: Obsidian Dark ---
public val DarkBg: Color = Color(0xff09090b)
public val DarkCard: Color = Color(0xff18181b)
public val DarkCardElevated: Color = Color(0xff27272a) // Elevated dark card
public val DarkBorder: Color = Color(0xff3f3f46)
public val DarkTextPrimary: Color = Color(0xfffafafa)
public val DarkTextSecondary: Color = Color(0xffa1a1aa)
