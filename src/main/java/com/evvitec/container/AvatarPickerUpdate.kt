/*
 * Saves a picked avatar image on Dispatchers.IO, stores the returned path on that account, and
 * reports the result with a short toast.
 */
package com.evvitec.container

import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.applyAvatarPick(targetId: String, uri: Uri) {
    // When the save returns null, the account is left unchanged and only the failure toast is
    // shown.
    withContext(Dispatchers.IO) { saveAvatarPath(targetId, uri) }?.let { path ->
        updateAccountField(targetId) { it.copy(avatarPath = path) }
        Toast.makeText(this, "Avatar diperbarui", Toast.LENGTH_SHORT).show()
    } ?: Toast.makeText(this, "Gagal memuat gambar", Toast.LENGTH_SHORT).show()
}
