/*
 * Composables that add fixed gaps and thin divider lines, solid or dashed, horizontal or vertical,
 * tinted with the theme's outlineVariant colour. Plain gaps only set a width or height. Solid
 * lines paint a background on a sized Spacer. Dashed lines draw one stroked line in drawBehind
 * with a dash path effect, and the draw lambda is remembered and keyed on the values it captures.
 */
package com.sydetia.socks5.ui.ext

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun HSpacer(size: Dp = 16.dp) {
    Spacer(modifier = Modifier.width(size))
}

/**
 * Padding comes before height, so size adds an outer margin above and below and only the inner
 * band is painted; with defaults the spacer takes 16 + 1 + 16 = 33dp vertically.
 */
@Composable
fun HLSpacer(size: Dp = 16.dp, height: Dp = 1.dp) {
    Spacer(
        modifier = Modifier
            .padding(vertical = size, horizontal = 0.dp)
            .fillMaxWidth()
            .height(height)
            .background(MaterialTheme.colorScheme.outlineVariant)
    )
}

@Composable
fun HLDSpacer(
    size: Dp = 16.dp,
    height: Dp = 1.dp,
    dash: Dp = 4.dp,
    gap: Dp = 4.dp,
) {
    // The theme colour is read here because MaterialTheme cannot be read inside the draw scope;
    // keying remember on it rebuilds the lambda when the theme changes.
    val outlineVariant = MaterialTheme.colorScheme.outlineVariant
    Spacer(
        modifier = Modifier
            .padding(vertical = size, horizontal = 0.dp)
            .fillMaxWidth()
            .height(height)
            .drawBehind(
                remember(dash, gap, outlineVariant) {
                    {
                        // Inside the draw lambda, this.size is the DrawScope size, not the size
                        // parameter; the line runs across the middle with a fixed 1dp stroke, and
                        // dash and gap become pixels at draw time, so 4dp at density 2 gives 8px
                        // on, 8px off.
                        drawLine(
                            color = outlineVariant,
                            start = Offset(x = 0f, y = this.size.height / 2),
                            end = Offset(x = this.size.width, y = this.size.height / 2),
                            strokeWidth = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(
                                intervals = (floatArrayOf(dash.toPx(), gap.toPx())),
                                phase = 0f
                            )
                        )
                    }
                }
            )
    )
}

@Composable
fun VSpacer(size: Dp = 16.dp) {
    Spacer(modifier = Modifier.height(size))
}

@Composable
fun VLSpacer(size: Dp = 16.dp, width: Dp = 1.dp) {
    // The height is fixed at 24dp, and size is the horizontal margin on each side.
    Spacer(
        modifier = Modifier
            .padding(vertical = 0.dp, horizontal = size)
            .width(width)
            .height(24.dp)
            .background(MaterialTheme.colorScheme.outlineVariant)
    )
}

@Composable
fun VLDSpacer(
    dash: Dp = 4.dp,
    gap: Dp = 4.dp,
    height: Dp = 24.dp,
    size: Dp = 16.dp,
    width: Dp = 1.dp
) {
    val outlineVariant = MaterialTheme.colorScheme.outlineVariant
    Spacer(
        modifier = Modifier
            .padding(vertical = 0.dp, horizontal = size)
            .width(width)
            .height(height)
            .drawBehind(
                remember(dash, gap, width, outlineVariant) {
                    {
                        drawLine(
                            color = outlineVariant,
                            start = Offset(x = this.size.width / 2, y = 0f),
                            end = Offset(x = this.size.width / 2, y = this.size.height),
                            strokeWidth = width.toPx(),
                            pathEffect = PathEffect.dashPathEffect(
                                intervals = (floatArrayOf(dash.toPx(), gap.toPx())),
                                phase = 0f
                            )
                        )
                    }
                }
            )
    )
}
