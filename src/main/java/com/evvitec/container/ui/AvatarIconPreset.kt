/*
 * Lists the avatar icon choices, each with a stored id and a display label.
 */
package com.evvitec.container.ui

enum class AvatarIconPreset(val id: String, val label: String) {
    INITIALS("initials", "Inisial"),
    PERSON("person", "Profil"),
    HEADPHONES("headphones", "Audio"),
    WORK("work", "Kerja"),
    CODE("code", "Kode"),
    FACE("face", "Santai"),
    BOLT("bolt", "Cepat");

    companion object {
        /**
         * A null id or any unmatched id yields INITIALS.
         */
        fun fromId(id: String?): AvatarIconPreset = entries.firstOrNull { it.id == id } ?: INITIALS
    }
}
