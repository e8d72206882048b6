/*
 * Defines the selectable accent colours, each with a stored id, a display label and an ARGB
 * colour.
 */
package com.evvitec.container.ui

import androidx.compose.ui.graphics.Color

enum class AccentPreset(val id: String, val label: String, val color: Color) {
    ORANGE("emerald", "Oranye", Color(0xFFEC6619)),
    TEAL("mint", "Hijau", Color(0xFF1F9D55)),
    CYAN("cyan", "Biru", Color(0xFF2F7CF6)),
    LAVENDER("lavender", "Ungu", Color(0xFF7C5CFC)),
    PINK("coral", "Rose", Color(0xFFD9538F)),
    YELLOW("amber", "Ochre", Color(0xFFB87314));

    companion object {
        /**
         * Matches the stored id, not the enum name, so "mint" gives TEAL; an unmatched id falls
         * back to ORANGE.
         */
        fun fromId(id: String): AccentPreset = entries.firstOrNull { it.id == id } ?: ORANGE
    }
}
