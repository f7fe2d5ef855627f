/*
 * Names five theme modes; declaration order fixes each constant's ordinal.
 */
package com.example.ui.theme

enum class AppThemeMode {
    BLUE_NIGHT, EMERALD_LIGHT, ROSE_GOLD, OBSIDIAN_DARK, AMOLED_BLACK
}
