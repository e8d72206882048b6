/*
 * Supplies the app's palette as properties on one shared object. Most groups are getters that pick
 * a dark or light value each time they are read, so the returned color tracks the current mode;
 * the status base hues, performance bars and glass/workspace group are plain vals fixed at
 * initialization and do not change with the mode.
 */
package com.evvitec.container.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * Semantic design-system colors; themed colors follow [darkMode].
 */
object MuseColors {

    /**
     * Backed by Compose snapshot state, so composition that reads any themed getter below re-reads
     * it and recomposes when this flag is assigned; it starts in light mode.
     */
    var darkMode by mutableStateOf(false)

    // ── Surface Foundation ────────────────────────────────────────────────────
    val canvasBg: Color           get() = if (darkMode) Color(0xFF050A12) else Color(0xFFF4F6FA)
    /**
     * Computed getters rather than stored vals: a stored val would capture only the mode at object
     * initialization and ignore later changes to darkMode.
     */
    val surfaceWhite: Color       get() = if (darkMode) Color(0xFF0D1622) else Color(0xFFFFFFFF)
    val surfaceSoft: Color        get() = if (darkMode) Color(0xFF14202F) else Color(0xFFEEF1F7)
    val surfaceMuted: Color       get() = if (darkMode) Color(0xFF1C2C3F) else Color(0xFFE1E6F0)
    val borderSubtle: Color       get() = if (darkMode) Color(0xFF22364A) else Color(0xFFE7EBF3)
    val borderStrong: Color       get() = if (darkMode) Color(0xFF33506B) else Color(0xFFD2D8E4)

    // ── Text Hierarchy ────────────────────────────────────────────────────────
    val textPrimary: Color        get() = if (darkMode) Color(0xFFFFFFFF) else Color(0xFF141519)
    val textSecondary: Color      get() = if (darkMode) Color(0xFFC7D2E0) else Color(0xFF565C6B)
    val textMuted: Color          get() = if (darkMode) Color(0xFF9FB0C3) else Color(0xFF6B7282)

    // ── Accent / CTA ──────────────────────────────────────────────────────────
    val accent: Color             get() = if (darkMode) Color(0xFFBFFF00) else Color(0xFF2D7FF9)
    val accentSoft: Color         get() = if (darkMode) Color(0xFF1E2E08) else Color(0xFFEAF2FF)
    val accentBorder: Color       get() = if (darkMode) Color(0xFF5A7A12) else Color(0xFFC2DAFE)
    val accentText: Color         get() = if (darkMode) Color(0xFFD8FF70) else Color(0xFF1657B8)
    /**
     * Content drawn on an accent fill uses this; like the other themed getters it switches with
     * darkMode so the pair stays matched.
     */
    val inkOnAccent: Color        get() = if (darkMode) Color(0xFF0A1200) else Color(0xFFFFFFFF)

    // ── Navigation Chrome ─────────────────────────────────────────────────────
    val navBarBg: Color           get() = if (darkMode) Color(0xFF0D1622) else Color(0xFFFFFFFF)
    val navIconActive: Color      get() = if (darkMode) Color(0xFFBFFF00) else Color(0xFF141519)
    val navIconInactive: Color    get() = if (darkMode) Color(0xFF8FA3B8) else Color(0xFF8C93A4)

    // ── Status Banners & Alerts ────────────────────────────────────────────────
    val statusLive                = Color(0xFF189E68)
    /**
     * statusLive above stays one hue in both modes; only its background and text variants switch
     * with darkMode.
     */
    val statusLiveBg: Color       get() = if (darkMode) Color(0xFF0E2E1E) else Color(0xFFE6F7F0)
    val statusLiveText: Color     get() = if (darkMode) Color(0xFF5EEAD4) else Color(0xFF0E6E47)

    val statusInfo                = Color(0xFF2D7FF9)
    val statusInfoBg: Color       get() = if (darkMode) Color(0xFF10233A) else Color(0xFFEAF2FF)
    val statusInfoText: Color     get() = if (darkMode) Color(0xFF93C5FD) else Color(0xFF1657B8)

    val statusDanger              = Color(0xFFE03E59)
    val statusDangerBg: Color     get() = if (darkMode) Color(0xFF3A1220) else Color(0xFFFDECEF)
    val statusDangerText: Color   get() = if (darkMode) Color(0xFFFCA5A5) else Color(0xFFA31B33)

    // ── Performance Bars ──────────────────────────────────────────────────────
    val barViolet                 = Color(0xFF8B6CF6)
    val barBlue                   = Color(0xFF2D7FF9)
    val barOlive                  = Color(0xFF22B07D)
    val barOchre                  = Color(0xFFF2994A)
    val barOrange                 = Color(0xFFF97316)

    // ── Glass / workspace ─────────────────────────────────────────────────────
    val obsidianBg                = Color(0xFF0B0D0F)
    /**
     * The leading F0 byte in this ARGB value makes the glass surface slightly translucent, unlike
     * the opaque FF colors around it.
     */
    val surfaceGlass              = Color(0xF0141619)
    val surfaceElevated           = Color(0xFF1C1F24)
    val surfaceHigh               = Color(0xFF242830)

    /**
     * The workspace colors are fixed and do not read darkMode, so they look the same in light and
     * dark mode.
     */
    val workspaceBorder           = Color(0xFF313742)
    val workspaceTextPrimary      = Color(0xFFF5F6F8)
    val workspaceTextSecondary    = Color(0xFFA8B0BC)
    val workspaceTextMuted        = Color(0xFF7D8592)
}
