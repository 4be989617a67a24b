package com.solretia.myapp

import androidx.compose.ui.graphics.Color

private const val PREFS_NAME = "solretia_app"
private const val PREFS_LAST_URL = "last_url"
private const val PREFS_INTRO_SEEN = "intro_seen"

private const val INTRO_MUSIC_URL = "https://portal.example/assets/music/Intro.ogg"

/**
 * Intro cap: 22,000 ms is 22 seconds.
 */
private const val INTRO_MAX_MS = 22_000L

private const val SOLRETIA_HOST = "portal.example"

private const val APP_URL = "https://portal.example/login.php"

private const val SESSION_CHECK_URL = "https://portal.example/api/app/session-check.php"

val SolretiaGold = Color(0xFFC9A84C)

val SolretiaNavy = Color(0xFF0F2040)

val OSBackground = Color(0xFF050816)

val OSIndigo = Color(0xFF4F46E5)

val OSViolet = Color(0xFF7C3AED)

val OSCyan = Color(0xFF06B6D4)

/**
 * Alpha byte 0xEB is 235 of 255, about 92% opacity.
 */
val PremiumDarkGlass = Color(0xEB232D4B)
