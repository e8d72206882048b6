/*
 * Keeps the inputs of an update-card call, including version text, update info, flags, warm count
 * and two click callbacks, so restartUpdateCard can compose the card again.
 */
package com.evvitec.container.ui

import androidx.compose.runtime.Composer
import com.evvitec.container.AppUpdateInfo

class AccountSwitcherScreenLambda29(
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
    override fun invoke(composer: Composer, changed: Int) {
        // this.changed is the value captured at construction, while the bare changed is invoke's
        // own parameter, so both reach restartUpdateCard as separate arguments.
        return restartUpdateCard(
            installedVersion,
            availableUpdate,
            isCheckingUpdate,
            warmCount,
            updateStatusMessage,
            cardSoundEnabled,
            onCheckUpdateClick,
            onOpenUpdateDialog,
            this.changed,
            composer,
            changed,
        )
    }
}
