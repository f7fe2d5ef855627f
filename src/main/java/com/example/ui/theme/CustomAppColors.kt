/*
 * Holds a theme's eleven colour roles as a data class with value equality and copy.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

public data class CustomAppColors(
    val bg: Color,
    val card: Color,
    val cardElevated: Color,
    val border: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val accent: Color,
    val gold: Color,
    val panicRed: Color,
    val successGreen: Color
) {
    /**
     * Getter aliases rather than constructor properties, so equals and copy ignore them.
     */
    public val cardBg: Color get() = card
    public val accentGreen: Color get() = successGreen
}
