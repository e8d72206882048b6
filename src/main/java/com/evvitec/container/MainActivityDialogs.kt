/*
 * Button rows and texts of the start-up dialogs shown by MainActivityContent, and the group room
 * content handed to the home screen's group tab.
 */
package com.evvitec.container

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvitec.container.ui.GroupRoomTab

@Composable
internal fun themeChooserConfirm(activity: MainActivity) {
    // Shows one outlined button per theme, stacked 8 dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The label shown and the mode key passed to pilihTema differ; for example, "Gelap" sends
        // "gelap".
        listOf("Terang" to "terang", "Gelap" to "gelap", "Ikuti sistem" to "ikuti").forEach { (label, mode) ->
            OutlinedButton(onClick = { activity.pilihTema(mode) }, modifier = Modifier.fillMaxWidth()) { Text(label) }
        }
    }
}

@Composable
internal fun vpnWarningConfirm(activity: MainActivity) {
    // Clearing vpnPeringatan is the only action. vpnWarningText reads the same field and shows
    // empty text once it is null.
    TextButton(onClick = { activity.vpnPeringatan = null }) { Text("OK") }
}

@Composable
internal fun vpnWarningText(activity: MainActivity) {
    Text(activity.vpnPeringatan.orEmpty())
}

/** Each join link must be opened once before "Lanjut" confirms the join and closes the popup. */
@Composable
internal fun popupOneConfirm(activity: MainActivity, semuaDiklik: Boolean) {
    // Three link buttons above the confirm button; each button keeps its own flag on the activity.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each link button sets its flag before opening the link, so its check mark shows on the
        // next recomposition even if the link does not open.
        OutlinedButton(
            onClick = { activity.joinKlikTelegram = true; activity.bukaLink("https://t.me/example-channel") },
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (activity.joinKlikTelegram) "Channel Telegram ✓" else "Channel Telegram") }
        // Same pattern for the second link, with its own flag joinKlikGrup.
        OutlinedButton(
            onClick = { activity.joinKlikGrup = true; activity.bukaLink("https://t.me/example-group") },
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (activity.joinKlikGrup) "Grup diskusi ✓" else "Grup diskusi") }
        // Same pattern for the third link, with the flag joinKlikWa.
        OutlinedButton(
            onClick = { activity.joinKlikWa = true; activity.bukaLink("https://chat.whatsapp.com/example-group") },
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (activity.joinKlikWa) "Grup WhatsApp ✓" else "Grup WhatsApp") }
        // Enabled only when the caller passes semuaDiklik. The flag is written to muse_app_prefs
        // with apply(), which saves in the background, before the popup is closed with
        // tutupPopup(3).
        Button(
            onClick = {
                activity.getSharedPreferences("muse_app_prefs", android.content.Context.MODE_PRIVATE).edit()
                    .putBoolean("join_confirmed", true).apply()
                activity.tutupPopup(3)
            },
            enabled = semuaDiklik,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Lanjut") }
    }
}

@Composable
internal fun popupTwoConfirm(activity: MainActivity) {
    // Its whole confirm area is the support button row.
    SupportButtons(activity)
}

@Composable
internal fun groupRoomTabContent(activity: MainActivity) {
    // Hands GroupRoomTab the activity's live room plus bound references to its agent warm-up and
    // account opener.
    GroupRoomTab(activity.groupRoom, activity::warmGroupRoomAgent, activity::openAccount)
}
