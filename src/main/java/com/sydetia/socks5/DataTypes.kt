package com.sydetia.socks5

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import com.sydetia.socks5.ui.ext.ListServersData

/** One background texture layer: drawable id, 4x5 colour matrix and the corner it scales from. */
data class LayerData(val imageId: Int, val matrix: FloatArray, val scaleX: Float, val scaleY: Float)

data class BackgroundData(val layer1: LayerData, val layer2: LayerData)

data class GlassShardData(val center: Offset, val path: Path)

/** A DATA-HISTORY entry (stored as JSON by Gson). */
data class ScreenHistoryData(val server: ListServersData, val time: Long, val uuid: String)

enum class ConnectionStatus { STOP, CONNECTING, CONNECTED }

sealed class VpnAction {
    /** The VPN permission intent that VpnService.prepare returned, for the UI to launch. */
    data class VpnPrepare(val intent: Intent) : VpnAction()
}

enum class VpnPendingAction { NONE, MAIN, SHARE }
