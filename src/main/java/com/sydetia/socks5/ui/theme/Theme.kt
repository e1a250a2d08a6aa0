package com.sydetia.socks5.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Dark background with light text; the three button colours stay readable on backgroundColor1.
val backgroundColor1 = Color(0xFF121722)
val foregroundColor1 = Color(0xFFE9ECF2)
val foregroundColor2 = Color(0xFFAAB2C0)
val surfaceColor = Color(0xFF7D879A)
val positiveColor = Color(0xFF66BB6A)
val negativeColor = Color(0xFFEF5350)
val neutralColor = Color(0xFFFFB300)

private val appColorScheme = darkColorScheme(
    primary = Color(0xFF4FC3F7),
    onPrimary = backgroundColor1,
    background = backgroundColor1,
    onBackground = foregroundColor1,
    surface = backgroundColor1,
    onSurface = foregroundColor1,
    surfaceContainer = Color(0xFF1C2230),
    onSurfaceVariant = foregroundColor2,
    outline = surfaceColor,
    outlineVariant = Color(0xFF3A4356),
    error = negativeColor,
)

/**
 * The app's one theme: a dark material3 scheme built from the colours above.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = appColorScheme, content = content)
}
