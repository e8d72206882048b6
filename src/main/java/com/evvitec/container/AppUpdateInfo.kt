/*
 * Immutable value holding one release's tag, version, title, notes, APK link and size, and page
 * link.
 */
package com.evvitec.container

data class AppUpdateInfo(
    val latestTag: String,
    val latestVersion: String,
    val releaseTitle: String,
    val releaseNotes: String,
    val apkUrl: String,
    val apkSizeBytes: Long,
    val releasePageUrl: String,
)
