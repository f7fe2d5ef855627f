/*
 * Lists the app's navigation destinations as fixed tab identifiers.
 */
package com.example.ui.viewmodels

enum class AppNavTab {
    HOME, MAP, WALKIE_TALKIE, GUIDE, AI_ASSISTANT, TASBIH, ID_CARD,
    LOGISTICS, WALLET_NOTES, ANNOUNCEMENTS, ADMIN, FAMILY_PORTAL, SETTINGS
}
