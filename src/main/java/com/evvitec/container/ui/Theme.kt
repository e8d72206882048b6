/*
 * Supplies the app's Compose look: a type scale, a Material color scheme filled from MuseColors, a
 * theme wrapper that installs both, a full-screen canvas, a flat bordered card, an account avatar
 * and a light/dark toggle. The color scheme is rebuilt from MuseColors on each read, so
 * MuseVaultTheme uses whatever MuseColors holds when it composes. The avatar draws one of three
 * things in a fixed order: a decoded image file, then a preset icon, then initials. The toggle
 * flips MuseColors.darkMode and saves the new value to shared preferences.
 */
package com.evvitec.container.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.WorkOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Image

/**
 * Styles marked "tnum" ask the font for tabular figures, so digits share one width and numbers
 * line up in columns. Typography slots not named here keep their Material 3 defaults.
 */
val MuseTypography = Typography(
    displaySmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 34.sp,
        lineHeight = 38.sp,
        letterSpacing = (-1.0).sp,
        fontFeatureSettings = "tnum"
    ),
    headlineSmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp,
        lineHeight = 27.sp,
        letterSpacing = (-0.5).sp
    ),
    titleMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 22.sp,
        fontFeatureSettings = "tnum"
    ),
    titleSmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        fontFeatureSettings = "tnum"
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp
    ),
    bodySmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 17.sp,
        fontFeatureSettings = "tnum"
    ),
    labelLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp,
        lineHeight = 18.sp
    ),
    labelMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 11.sp,
        lineHeight = 14.sp,
        fontFeatureSettings = "tnum"
    )
)

/**
 * A getter rather than a stored val, so each access calls lightColorScheme again with the current
 * MuseColors values. It is always built on lightColorScheme, so any dark look must come from the
 * MuseColors values themselves. Slots not listed keep lightColorScheme defaults.
 */
private val museEditorialColorScheme get() = lightColorScheme(
    primary = MuseColors.accent,
    onPrimary = MuseColors.inkOnAccent,
    primaryContainer = MuseColors.accentSoft,
    onPrimaryContainer = MuseColors.accentText,
    secondary = MuseColors.statusLive,
    onSecondary = Color.White,
    background = MuseColors.canvasBg,
    onBackground = MuseColors.textPrimary,
    surface = MuseColors.surfaceWhite,
    onSurface = MuseColors.textPrimary,
    surfaceVariant = MuseColors.surfaceSoft,
    onSurfaceVariant = MuseColors.textSecondary,
    error = MuseColors.statusDanger,
    onError = Color.White,
    outline = MuseColors.borderSubtle
)

/**
 * Reads the color scheme getter while composing, so the colors come from MuseColors as they are at
 * that composition.
 */
@Composable
fun MuseVaultTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = museEditorialColorScheme,
        typography = MuseTypography,
        content = content
    )
}

@Composable
fun MonitorCanvasBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // The caller's modifier is applied before fillMaxSize, so a caller can add padding or other
    // modifiers but the box still fills its space.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MuseColors.canvasBg),
        content = content
    )
}

// ── MODERN EDITORIAL CARD (Flat, clean, card corner rounded dan border tipis) ──
@Composable
fun EditorialCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(22.dp),
    containerColor: Color = MuseColors.surfaceWhite,
    borderColor: Color = MuseColors.borderSubtle,
    borderWidth: Dp = 1.dp,
    shadowElevation: Dp = 0.dp, // Flat, tanpa drop shadow standar
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // Two branches because Surface's clickable overload takes a non-null onClick; passing null
    // picks the plain overload, which has no click handling or click semantics.
    if (onClick != null) {
        Surface(
            onClick = onClick,
            modifier = modifier,
            shape = shape,
            color = containerColor,
            border = androidx.compose.foundation.BorderStroke(borderWidth, borderColor),
            shadowElevation = shadowElevation,
            content = content
        )
    } else {
        Surface(
            modifier = modifier,
            shape = shape,
            color = containerColor,
            border = androidx.compose.foundation.BorderStroke(borderWidth, borderColor),
            shadowElevation = shadowElevation,
            content = content
        )
    }
}

/**
 * The when has no else branch, so a new preset must be mapped here before this compiles. INITIALS
 * returns null, which AccountAvatar takes as the signal to draw the account's initials.
 */
fun avatarPresetVector(preset: AvatarIconPreset): ImageVector? {
    return when (preset) {
        AvatarIconPreset.INITIALS     -> null
        AvatarIconPreset.PERSON       -> Icons.Rounded.Person
        AvatarIconPreset.HEADPHONES   -> Icons.Rounded.Headphones
        AvatarIconPreset.WORK         -> Icons.Rounded.WorkOutline
        AvatarIconPreset.CODE         -> Icons.Rounded.Code
        AvatarIconPreset.FACE         -> Icons.Rounded.Face
        AvatarIconPreset.BOLT         -> Icons.Rounded.Bolt
    }
}

@Composable
fun AccountAvatar(
    account: MuseAccount,
    size: Dp = 46.dp,
    showLiveDot: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Keyed on avatarPath, so the file check and decode run once per path, not on every
    // recomposition. A null path, a missing file, a null decode result or a thrown exception all
    // give null, which leads to the icon or initials fallback. If the file changes but the path
    // stays the same, the old bitmap is kept.
    val avatarBitmap = remember(account.avatarPath) {
        account.avatarPath
            ?.takeIf { java.io.File(it).exists() }
            ?.let { path ->
                runCatching {
                    android.graphics.BitmapFactory.decodeFile(path)?.asImageBitmap()
                }.getOrNull()
            }
    }

    // Computed on every composition; it only matters when no bitmap was decoded.
    val imageVector = avatarPresetVector(AvatarIconPreset.fromId(account.avatarIconId))

    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        // A decoded photo always takes priority over the chosen preset.
        if (avatarBitmap != null) {
            // Crop scaling fills the whole circle, trimming the longer side of a non-square image.
            Image(
                bitmap = avatarBitmap,
                contentDescription = "Avatar ${account.label}",
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .border(1.5.dp, account.accentColor.copy(alpha = 0.45f), CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            // The fallback is a disc tinted with the account color at 14% alpha, with a 30% alpha
            // ring in the same hue.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(account.accentColor.copy(alpha = 0.14f))
                    .border(1.dp, account.accentColor.copy(alpha = 0.3f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                if (imageVector != null) {
                    // The icon is 48% of the avatar size, so the default 46dp avatar gets an icon
                    // of about 22dp.
                    Icon(
                        imageVector = imageVector,
                        contentDescription = "Avatar ${account.label}",
                        modifier = Modifier.size(size * 0.48f),
                        tint = account.accentColor
                    )
                } else {
                    // The font size is 33% of the avatar's dp value, used as sp: 46dp gives about
                    // 15.2sp. Sp follows the user's font scale while the box size does not.
                    Text(
                        text = account.initials,
                        color = account.accentColor,
                        style = MaterialTheme.typography.titleSmall.copy(
                            fontSize = (size.value * 0.33f).sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }
        }

        // Declared after the avatar, so it draws on top and overlaps the bottom-end edge.
        if (showLiveDot) {
            // The white background plus 2dp padding before the second clip makes a white ring,
            // leaving a 9dp inner dot in statusLive color within the 13dp box.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(13.dp)
                    .clip(CircleShape)
                    .background(MuseColors.surfaceWhite)
                    .padding(2.dp)
                    .clip(CircleShape)
                    .background(MuseColors.statusLive)
            )
        }
    }
}

@Composable
fun ThemeToggleButton() {
    val context = androidx.compose.ui.platform.LocalContext.current
    // Keyed on context, so the same lambda is kept across recompositions until the context
    // changes.
    val toggleTheme: () -> Unit = remember(context) {
        {
            val prefs = context.getSharedPreferences("muse_app_prefs", android.content.Context.MODE_PRIVATE)
            // Reads and negates the current flag once, so the in-memory value and both saved keys
            // get the same new value.
            val nextDark = !MuseColors.darkMode
            MuseColors.darkMode = nextDark
            // Saves both a boolean and a text mode so readers of either key agree; apply() writes
            // in the background and does not report failures.
            prefs.edit()
                .putBoolean("dark_mode", nextDark)
                .putString("theme_mode", if (nextDark) "gelap" else "terang")
                .apply()
        }
    }
    Surface(
        onClick = toggleTheme,
        shape = CircleShape,
        color = MuseColors.surfaceWhite,
        border = androidx.compose.foundation.BorderStroke(1.dp, MuseColors.borderSubtle)
    ) {
        Box(
            modifier = Modifier.size(38.dp),
            contentAlignment = Alignment.Center
        ) {
            // Reads MuseColors.darkMode while composing: dark mode shows the Computer icon, light
            // mode shows the DarkMode icon.
            Icon(
                imageVector = if (MuseColors.darkMode) Icons.Rounded.Computer else Icons.Rounded.DarkMode,
                contentDescription = "Tukar Tema Terang/Gelap",
                tint = MuseColors.textPrimary,
                modifier = Modifier.size(18.dp)
            )
        }
    }
}

/** Icons used by name across the screens. */
internal object MuseIcons {
    val Close: ImageVector get() = Icons.Rounded.Close
}

/** MUSE marks an account that is ready to take part; COIN marks one that still has to be opened. */
enum class BrandMarkKind { MUSE, COIN }

/** A solid round mark with a letter, coloured by its kind. */
@Composable
fun LogoMark(kind: BrandMarkKind, size: Dp, modifier: Modifier = Modifier) {
    val fill = if (kind == BrandMarkKind.MUSE) MuseColors.accent else MuseColors.borderSubtle
    val ink = if (kind == BrandMarkKind.MUSE) MuseColors.inkOnAccent else MuseColors.textPrimary
    Box(modifier.size(size).clip(CircleShape).background(fill), contentAlignment = Alignment.Center) {
        Text(if (kind == BrandMarkKind.MUSE) "M" else "C", color = ink, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.42f).sp)
    }
}
