/*
 * Renders the settings page as a card inside a lazy list item, holding all of its UI state here
 * rather than in the child. It drives the activity's ProxyManager, and the endpoint text, proxy
 * toggle, status text and busy flag are kept as remembered Compose state. Each value is passed down
 * to SettingsPageContent together with a setter lambda, so the child changes state only through
 * these callbacks and recomposes from the new values.
 */
package com.evvitec.container.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvitec.container.MainActivity

class SettingsPageItem(private val context: Context) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The activity's ProxyManager, which the account gate reads too.
        val proxyManager = remember { (context as MainActivity).proxyManager }
        val endpoint = remember { mutableStateOf("") }
        // Read from proxyManager.settings only on first composition; later changes there are not
        // seen unless the child calls onProxyOnChange.
        val proxyOn = remember { mutableStateOf(proxyManager.settings.enabled) }
        val proxyStatus = remember { mutableStateOf(proxyManager.statusText) }
        val proxyBusy = remember { mutableStateOf(false) }

        Box(modifier = Modifier.padding(horizontal = 18.dp), contentAlignment = Alignment.TopStart) {
            EditorialCard(
                shape = RoundedCornerShape(24.dp),
                containerColor = MuseColors.surfaceWhite,
                borderColor = MuseColors.borderSubtle,
            ) {
                ProxySettingsSection(proxyManager, endpoint, proxyStatus, proxyBusy, proxyOn)()
            }
        }
    }
}
