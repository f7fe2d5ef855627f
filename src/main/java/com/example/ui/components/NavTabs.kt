/*
 * Maps each AppNavTab to its Turkish label and its icon, and each AppThemeMode to the label shown
 * in the theme menu. The getters are when expressions with no else branch, so they cover every
 * entry. Adding an entry to either enum will not compile until a matching branch is added here.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Mosque
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SettingsVoice
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.ui.theme.AppThemeMode
import com.example.ui.viewmodels.AppNavTab

/** Turkish title of each tab, shown by the bars, the hub and the home tiles. */
val AppNavTab.title: String
    get() = when (this) {
        // These strings also serve as the top bar's heading for the active tab.
        AppNavTab.HOME -> "Ana Sayfa"
        AppNavTab.MAP -> "Kutsal Mekanlar"
        AppNavTab.WALKIE_TALKIE -> "Telsiz"
        AppNavTab.GUIDE -> "Rehber"
        AppNavTab.AI_ASSISTANT -> "Mürşid AI"
        AppNavTab.TASBIH -> "Tesbih"
        AppNavTab.ID_CARD -> "Kimlik"
        AppNavTab.LOGISTICS -> "Otel & Uçuş"
        AppNavTab.WALLET_NOTES -> "Cüzdan & Notlar"
        AppNavTab.ANNOUNCEMENTS -> "Duyurular"
        AppNavTab.ADMIN -> "Yönetim"
        AppNavTab.FAMILY_PORTAL -> "Aile Portalı"
        AppNavTab.SETTINGS -> "Ayarlar"
    }

/**
 * The same icon appears on the bottom-bar item and on the hub tile, so changing it here changes
 * both.
 */
val AppNavTab.icon: ImageVector
    get() = when (this) {
        AppNavTab.HOME -> Icons.Filled.Home
        AppNavTab.MAP -> Icons.Filled.Mosque
        AppNavTab.WALKIE_TALKIE -> Icons.Filled.SettingsVoice
        AppNavTab.GUIDE -> Icons.Filled.MenuBook
        AppNavTab.AI_ASSISTANT -> Icons.Filled.Psychology
        AppNavTab.TASBIH -> Icons.Filled.RadioButtonChecked
        AppNavTab.ID_CARD -> Icons.Filled.Badge
        AppNavTab.LOGISTICS -> Icons.Filled.Flight
        AppNavTab.WALLET_NOTES -> Icons.Filled.AccountBalanceWallet
        AppNavTab.ANNOUNCEMENTS -> Icons.Filled.Campaign
        AppNavTab.ADMIN -> Icons.Filled.AdminPanelSettings
        AppNavTab.FAMILY_PORTAL -> Icons.Filled.FamilyRestroom
        AppNavTab.SETTINGS -> Icons.Filled.Settings
    }

/**
 * These labels appear in the HacTopBar theme dropdown, with a check mark before the active one.
 */
val AppThemeMode.title: String
    get() = when (this) {
        AppThemeMode.BLUE_NIGHT -> "Mavi Gece"
        AppThemeMode.EMERALD_LIGHT -> "Zümrüt"
        AppThemeMode.ROSE_GOLD -> "Gül Altın"
        AppThemeMode.OBSIDIAN_DARK -> "Obsidyen"
        AppThemeMode.AMOLED_BLACK -> "AMOLED Siyah"
    }
