/*
 * Enumerates four admin tabs; declaration order fixes each constant's ordinal.
 */
package com.example.ui.screens

enum class AdminTab { OVERVIEW_AGENCIES, LIVE_MAP_RADAR, BULK_MESSAGING, PILGRIMS_EXCEL }
