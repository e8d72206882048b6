/*
 * Builds an account's status pills for the token popup, each a CompactPillTag placed in the
 * surrounding flow row. The RAM, cookie, unread and approval pills are decided independently. The
 * last slot shows either the expired-session pill or the VM pill, never both.
 */
package com.evvitec.container.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

// Status pills for the account in the token popup: RAM, cookie, unread, approvals and session/VM state.
internal class AccountTokenPopupPills(
    private val isWarmInRam: Boolean,
    private val hasSavedCookie: Boolean,
    private val account: MuseAccount
) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        if (isWarmInRam) {
            CompactPillTag("RAM Aktif", MuseColors.statusLiveBg, MuseColors.statusLiveText)
        }
        if (hasSavedCookie) {
            CompactPillTag("Cookie Login", MuseColors.statusInfoBg, MuseColors.statusInfoText)
        }
        // A count of zero or below emits no pill, so only positive counts appear.
        if (account.unreadCount > 0) {
            CompactPillTag("${account.unreadCount} pesan", MuseColors.statusDangerBg, MuseColors.statusDangerText)
        }
        if (account.pendingApprovalsCount > 0) {
            CompactPillTag("${account.pendingApprovalsCount} approval", MuseColors.accentSoft, MuseColors.accentText)
        }
        when {
            // Expiry is checked first, so an expired account with a non-blank VM state shows only
            // the expiry pill, while a null or blank VM state adds nothing here.
            account.sessionExpired -> CompactPillTag("Sesi Kedaluwarsa", MuseColors.statusDangerBg, MuseColors.statusDangerText)
            !account.vmState.isNullOrBlank() -> {
                CompactPillTag("VM ${account.vmState}", MuseColors.surfaceSoft, MuseColors.textSecondary)
            }
        }
    }
}
