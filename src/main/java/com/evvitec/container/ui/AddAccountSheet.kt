/*
 * Builds a modal bottom sheet where the user names a new account, picks an avatar icon and an
 * accent colour, and sees a live avatar preview. The three choices are local Compose state inside
 * the sheet. Every recomposition turns them into a throwaway preview account for the header avatar
 * and the initials tile. The caller only gets the choices when the button is pressed, as the
 * trimmed label plus the ids of the chosen accent and icon presets.
 */
package com.evvitec.container.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Bottom-sheet untuk membuat profil akun baru.
 *
 * Mendukung pilihan Avatar Icon Preset (diwarnai sesuai aksen yang dipilih) dan tema aksen kartu.
 */
@Composable
fun AddAccountSheet(
    suggestedLabel: String,
    onDismiss: () -> Unit,
    onCreateAndOpen: (label: String, accentId: String, avatarIconId: String) -> Unit
) {
    // The field's onValueChange caps this at 32 characters by rejecting the whole edit: a paste
    // that would make it 40 characters leaves the old text unchanged. suggestedLabel is read only
    // when the sheet first enters composition, because remember has no key, so later changes to it
    // do not reset what the user typed.
    var label by remember { mutableStateOf(suggestedLabel) }
    // The sheet always opens with CYAN and INITIALS selected, whatever accent or icon other
    // accounts use.
    var selectedAccent by remember { mutableStateOf(AccentPreset.CYAN) }
    var selectedIcon by remember { mutableStateOf(AvatarIconPreset.INITIALS) }
    
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no
    // half-expanded resting state in between.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Akun sementara untuk pratinjau avatar di header
    val previewAccount = MuseAccount(
        id = "preview",
        label = label.trim().ifEmpty { "M" },
        accentId = selectedAccent.id,
        avatarIconId = selectedIcon.id
    )

    // Pressing the create button does not close the sheet itself, and swiping or tapping outside
    // only reports onDismiss. The sheet stays on screen until the caller stops composing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
        containerColor = MuseColors.surfaceWhite,
        contentColor = MuseColors.textPrimary
    ) {
        // navigationBarsPadding keeps the button above the system navigation bar, and the extra
        // 24dp bottom padding is added on top of that inset.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // Heading & previews header
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The header avatar is drawn from previewAccount, so it updates on each keystroke,
                // accent tap or icon tap. A blank or whitespace-only label such as "  " is shown
                // as "M" here, so the avatar never renders from an empty label.
                AccountAvatar(account = previewAccount, size = 56.dp)
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = "Tambah Akun Baru",
                        color = MuseColors.textPrimary,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Text(
                        text = "Sesi WebView terisolasi untuk muse.ai",
                        color = MuseColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Isi Label teks
            OutlinedTextField(
                value = label,
                onValueChange = { if (it.length <= 32) label = it },
                label = { Text("Label akun") },
                placeholder = { Text("contoh: Kerja, Eksperimen") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = MuseColors.textPrimary,
                    unfocusedTextColor = MuseColors.textPrimary,
                    focusedContainerColor = MuseColors.surfaceSoft,
                    unfocusedContainerColor = MuseColors.surfaceSoft,
                    focusedBorderColor = MuseColors.accent,
                    unfocusedBorderColor = MuseColors.borderStrong,
                    cursorColor = MuseColors.accent,
                    focusedLabelColor = MuseColors.accentText,
                    unfocusedLabelColor = MuseColors.textSecondary
                )
            )

            // Preset Avatar Icon
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = "Avatar Profil",
                    color = MuseColors.textSecondary,
                    style = MaterialTheme.typography.labelLarge
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Every preset gets weight(1f), so the tiles share the row width equally in
                    // enum declaration order; more presets means narrower tiles.
                    AvatarIconPreset.entries.forEach { preset ->
                        val isSelected = preset == selectedIcon
                        // avatarPresetVector can return null, and the else branch below then draws
                        // text instead of an icon.
                        val vector = avatarPresetVector(preset)
                        
                        // A selected tile gets a 16% alpha fill and a 1.5dp border in the current
                        // accent colour, while the others get the soft surface and a 1dp subtle
                        // border. clip comes before background so the fill follows the 12dp
                        // rounded corners, and border takes the same shape so its outline matches.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(42.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    if (isSelected) selectedAccent.color.copy(alpha = 0.16f)
                                    else MuseColors.surfaceSoft
                                )
                                .border(
                                    width = if (isSelected) 1.5.dp else 1.dp,
                                    color = if (isSelected) selectedAccent.color else MuseColors.borderSubtle,
                                    shape = RoundedCornerShape(12.dp)
                                )
                                .clickable(role = Role.RadioButton) {
                                    // Role.RadioButton gives accessibility services radio
                                    // semantics. Assigning here replaces the previous choice, so
                                    // exactly one icon is selected at a time.
                                    selectedIcon = preset
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            if (vector != null) {
                                Icon(
                                    imageVector = vector,
                                    contentDescription = preset.label,
                                    modifier = Modifier.size(18.dp),
                                    tint = if (isSelected) selectedAccent.color else MuseColors.textSecondary
                                )
                            } else {
                                // The text comes from previewAccount, so this tile follows the
                                // label as it is typed, including the "M" fallback when the label
                                // is blank.
                                Text(
                                    text = previewAccount.initials,
                                    color = if (isSelected) selectedAccent.color else MuseColors.textSecondary,
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }
                        }
                    }
                }
            }

            // Warna aksen kartu
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = "Tema Gradien Kartu",
                    color = MuseColors.textSecondary,
                    style = MaterialTheme.typography.labelLarge
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Unlike the avatar row, each swatch is a fixed 42dp circle with 10dp gaps
                    // rather than a weighted share of the width.
                    AccentPreset.entries.forEach { preset ->
                        val isSelected = preset == selectedAccent
                        // Selection shows as a stronger fill (22% versus 12% alpha) and a 2dp
                        // border in the preset's own colour instead of the 1dp subtle border.
                        Box(
                            modifier = Modifier
                                .size(42.dp)
                                .clip(CircleShape)
                                .background(preset.color.copy(alpha = if (isSelected) 0.22f else 0.12f))
                                .border(
                                    width = if (isSelected) 2.dp else 1.dp,
                                    color = if (isSelected) preset.color else MuseColors.borderSubtle,
                                    shape = CircleShape
                                )
                                .clickable(role = Role.RadioButton) {
                                    // Changing the accent also recolours the selected avatar tile
                                    // and the header preview, because both read selectedAccent on
                                    // the next recomposition.
                                    selectedAccent = preset
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // Only the selected swatch has an icon with a contentDescription, the
                            // preset label. Unselected swatches show just a coloured dot with no
                            // text for screen readers.
                            if (isSelected) {
                                Icon(
                                    imageVector = Icons.Rounded.Check,
                                    contentDescription = preset.label,
                                    tint = preset.color,
                                    modifier = Modifier.size(18.dp)
                                )
                            } else {
                                // A 14dp dot in the full preset colour marks each unselected
                                // swatch against its faint 12% alpha background.
                                Box(
                                    modifier = Modifier
                                        .size(14.dp)
                                        .clip(CircleShape)
                                        .background(preset.color)
                                )
                            }
                        }
                    }
                }
            }

            // Tombol aksi
            Button(
                onClick = { onCreateAndOpen(label.trim(), selectedAccent.id, selectedIcon.id) },
                enabled = label.trim().isNotEmpty(),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MuseColors.accent,
                    contentColor = MuseColors.inkOnAccent,
                    disabledContainerColor = MuseColors.surfaceMuted,
                    disabledContentColor = MuseColors.textMuted
                )
            ) {
                // The button is enabled only when the trimmed label is non-empty, so a label of
                // only spaces keeps it disabled. On click it passes the trimmed label, not the raw
                // field text, along with selectedAccent.id and selectedIcon.id.
                Text("Buat & Lanjutkan Login", fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}
