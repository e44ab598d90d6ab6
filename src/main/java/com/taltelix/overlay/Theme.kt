/*
 * Supplies the app's Material 3 colours: TaltelixTheme follows the system dark setting, using
 * wallpaper-derived dynamic schemes on Android 12 and later and fixed fallback schemes before
 * that. The panel scheme, panel fill and chip colours are fixed values that ignore the system
 * theme.
 */
package com.taltelix.overlay

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Used only on devices below Android 12 when the system is in light mode.
 */
private val LightFallback =
    lightColorScheme(
        primary = Color(0xFF4059A8),
        secondary = Color(0xFF5A5F72),
        tertiary = Color(0xFF77536D),
    )

/**
 * Dark counterpart of LightFallback, also used only below Android 12.
 */
private val DarkFallback =
    darkColorScheme(
        primary = Color(0xFFB9C3FF),
        secondary = Color(0xFFC3C5DD),
        tertiary = Color(0xFFE5BAD5),
    )

/** Always-dark scheme for the control panel and status chips. */
val hudPanelColors: ColorScheme =
    darkColorScheme(
        primary = Color(0xFF93C5FD),
        onSurface = Color.White,
        onSurfaceVariant = Color(0xFFCBD5E1),
    )

/** Opaque fill for the control panel. */
val hudPanelBase = Color(0xFF0C121C)

// Fixed status colours for the reachability/state chips.
val hudConnected = Color(0xFF93C5FD)

val hudDisconnected = Color(0xFFFBBF24)

val hudRecording = Color(0xFF34D399)

@Composable
fun TaltelixTheme(content: @Composable () -> Unit) {
    // Dark whenever the system is.
    val dark = isSystemInDarkTheme()
    // The dynamic colour APIs need API 31 (VERSION_CODES.S) and are unavailable on older devices,
    // hence the version check.
    val colors =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (dark) dynamicDarkColorScheme(LocalContext.current) else dynamicLightColorScheme(LocalContext.current)
        } else {
            if (dark) DarkFallback else LightFallback
        }
    // Descendant composables read the chosen scheme through MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = colors, content = content)
}
