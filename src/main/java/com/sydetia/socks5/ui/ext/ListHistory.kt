/*
 * Renders one history entry as a tappable row: a latency figure over an "ms" label, a country
 * flag, and three single-line text rows, with a thin divider after it. The latency string sets the
 * colour of both the latency figure and the server headline through Utils.getPingColor. The flag
 * resource is computed once per country code and kept across recompositions. Every tap on the row
 * goes to onItemClick.
 */
package com.sydetia.socks5.ui.ext

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sydetia.socks5.ScreenHistoryData
import com.sydetia.socks5.Utils
import com.sydetia.socks5.ui.theme.foregroundColor2
import com.sydetia.socks5.ui.theme.surfaceColor

@Composable
fun ListHistory(dataH: ScreenHistoryData, latency: String, onItemClick: () -> Unit) {
    val mContext = LocalContext.current
    // Keyed on the country code, so the flag lookup runs again only when cc changes; the result is
    // passed to painterResource as a drawable id.
    val flag = remember(dataH.server.cc) {
        Utils.getFlag(mContext, dataH.server.cc)
    }

    Row(
        modifier = Modifier
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(
                    color = surfaceColor
                ), onClick = { onItemClick() }
            )
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // End alignment keeps the latency number and its unit right-aligned against each other,
        // whatever the number's width.
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = latency,
                color = Utils.getPingColor(latency),
                fontSize = 12.sp,
                textAlign = TextAlign.Right
            )
            Text(
                text = "ms",
                color = foregroundColor2,
                fontSize = 10.sp,
                textAlign = TextAlign.Right
            )
        }
        HSpacer(8.dp)
        Image(
            painter = painterResource(flag),
            contentDescription = null,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .width(72.dp)
                .height(48.dp)
                .border(
                    0.5.dp,
                    MaterialTheme.colorScheme.outlineVariant,
                    RoundedCornerShape(8.dp)
                ),
            contentScale = ContentScale.Crop
        )
        HSpacer(8.dp)
        // Weight 1f gives this column all width left after the fixed latency column and the 72dp
        // flag, which is what lets the ellipsis trim long lines.
        Column(
            Modifier.weight(1f),
            horizontalAlignment = Alignment.Start
        ) {
            // Credentials are split on "|", with the first part as user and the second as
            // password: "alice|secret" gives "alice" and "secret". Without a "|", the whole string
            // becomes the user and the password is empty.
            val user = dataH.server.credentials.split("|").getOrNull(0) ?: "[..]"
            val pass = dataH.server.credentials.split("|").getOrNull(1) ?: ""
            // Type "GP" shows only the hostname, plus " [::]" when dualstack is "IPv6". Every
            // other type shows "user hostname:tport".
            Text(
                text = when (dataH.server.type) {
                    "GP" -> dataH.server.hostname.let {
                        if (dataH.server.dualstack == "IPv6") {
                            "$it [::]"
                        } else it
                    }
                    else -> "$user ${dataH.server.hostname}:${dataH.server.tport}"
                },
                color = Utils.getPingColor(latency),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = "→ ${dataH.server.endpoint}",
                color = foregroundColor2,
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = "→ ${Utils.formatDateTime(dataH.time)}".run {
                    // The password is appended in parentheses only when the user part is
                    // non-empty, for example "→ <time> (secret)".
                    if (user.isNotEmpty()) "$this ($pass)" else this
                },
                color = foregroundColor2,
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
    // The divider is emitted after the Row, not inside it, so it lies outside the clickable area
    // and the row padding.
    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
}
