/*
 * Keeps the inputs of an update-card call, including version text, update info, flags, warm count
 * and two click callbacks, so restartUpdateCard can compose the card again.
 */
package com.evvitec.container.ui

import androidx.compose.runtime.Composer
import com.evvitec.container.AppUpdateInfo

class UpdateCardRestart(
    val installedVersion: String,
    val availableUpdate: AppUpdateInfo,
    val isCheckingUpdate: Boolean,
    val warmCount: Int,
    val updateStatusMessage: String,
    val cardSoundEnabled: Boolean,
    val onCheckUpdateClick: () -> Unit,
    val onOpenUpdateDialog: () -> Unit,
    val changed: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        return restartUpdateCard(
            installedVersion,
            availableUpdate,
            isCheckingUpdate,
            warmCount,
            updateStatusMessage,
            cardSoundEnabled,
            onCheckUpdateClick,
            onOpenUpdateDialog,
            changed,
            composer,
            force,
        )
    }
}
