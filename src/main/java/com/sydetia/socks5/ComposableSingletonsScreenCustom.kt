/*
 * Supplies two fixed button labels as RowScope composable lambdas, ready to pass as a Button's
 * content: "Cancel" drawn in negativeColor and "Save" drawn in positiveColor.
 */
package com.sydetia.socks5

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.sydetia.socks5.ui.theme.negativeColor
import com.sydetia.socks5.ui.theme.positiveColor

/**
 * Holds the "Cancel" and "Save" button labels of the custom screen.
 */
internal object ComposableSingletonsScreenCustom {

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
            color = negativeColor
        )
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Save",
            color = positiveColor
        )
    }
}
