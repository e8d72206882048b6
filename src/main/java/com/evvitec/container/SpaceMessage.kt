package com.evvitec.container

/**
 * Satu pesan di ruang Space, sesuai bentuk pesan dari endpoint /api/messages worker "multix-space".
 */
data class SpaceMessage(
    val id: Long,
    val sender: String,
    // "user" atau "agent"
    val role: String,
    val text: String,
    val mentions: List<String> = emptyList(),
    val createdAt: Long = 0
)
