/*
 * This is an endless loop on the view model that runs until its coroutine is cancelled, because
 * delay throws on cancellation. Each second it recomputes vpnTime from vpnExpire. At most every
 * five seconds it pings the selected endpoint and records the result in a five-entry latency
 * history. The caller owns lastPingTimestamp, so the time of the last ping survives across calls.
 */
package com.sydetia.socks5

import android.content.Context
import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun ScreenDashboardViewModel.initializeLoop(
    lastPingTimestamp: Ref.LongRef,
    context: Context
) {
    while (true) {
        delay(1000)
        val currentTime = SystemClock.elapsedRealtime()

        // Not stopped: count down the remaining time
        if (connectionStatus != ConnectionStatus.STOP) {
            // A vpnTime of -1 is left untouched in both branches.
            if (vpnTime != -1L) {
                // when already connected, check for the remaining time
                val remaining = vpnExpire - currentTime
                // Integer division truncates the value; for example, 65,400 ms remaining gives
                // vpnTime 65.
                if (remaining > 0) vpnTime = remaining / 1000
                else {
                    vpnTime = 0
                    // This switches to Main for handleVpnExpired. It repeats on every tick while
                    // the status is not STOP and the time has run out.
                    withContext(Dispatchers.Main) {
                        handleVpnExpired(this@initializeLoop, context)
                    }
                }
            }
        } else {
            // when not connected yet to any server
            if (vpnTime != -1L) vpnTime = 0
        }

        // update the latency every 5 seconds when the selected endpoint is specified
        if (currentTime - lastPingTimestamp.element >= 5000 && selectEndpoint.isNotEmpty()) {
            lastPingTimestamp.element = currentTime
            latencyChecking = "..."
            // A port string that is not an integer falls back to 443.
            val port = if (selectTcp == "true")
                selectTport.toIntOrNull() ?: 443
            else
                selectUport.toIntOrNull() ?: 443
            latencyNumber =
                Utils.ping(selectEndpoint, port, if (selectTcp == "true") "TCP" else "UDP")
            latencyChecking = ""
            // The history keeps four old entries plus the new one. For example, [10,12,11,13,15]
            // plus 14 becomes [12,11,13,15,14], shown as "12ms 11ms 13ms 15ms 14ms".
            latencyHistory = (latencyHistory.takeLast(4) + latencyNumber)
            latencyText = latencyHistory.joinToString(" ") { "${it}ms" }
        }
    }
}
