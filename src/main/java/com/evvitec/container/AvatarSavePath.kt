/*
 * Passes one account's picked avatar image to the account repository, which saves it and returns a
 * path.
 */
package com.evvitec.container

import android.net.Uri

internal suspend fun MainActivity.saveAvatarPath(targetId: String, uri: Uri): String? {
    return accountRepository.saveAvatarImage(targetId, uri)
}
