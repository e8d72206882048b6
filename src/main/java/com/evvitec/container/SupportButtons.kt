/*
 * Renders two stacked full-width buttons eight dp apart for a support popup. Each button closes
 * the popup with its own number. Only the first button then opens an external link.
 */
package com.evvitec.container

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvitec.container.ui.MuseColors

@Composable
internal fun SupportButtons(activity: MainActivity) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The primary button passes 30 to tutupPopup before opening the donation page through
        // bukaLink.
        Button(
            onClick = { activity.tutupPopup(30); activity.bukaLink("https://saweria.co/example-creator") },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Dukung Muse AI") }
        // The outlined button only closes the popup, passes 3 instead, and uses the theme's
        // primary text color for its label.
        OutlinedButton(
            onClick = { activity.tutupPopup(3) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MuseColors.textPrimary)
        ) { Text("Nanti saja") }
    }
}
