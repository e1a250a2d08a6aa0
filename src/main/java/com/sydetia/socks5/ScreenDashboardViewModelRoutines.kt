package com.sydetia.socks5

import android.content.Context
import androidx.lifecycle.viewModelScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the saved state, follows the VPN service's status, then runs the once-a-second loop,
 * which first pings at once (the last ping time starts 5 s before startTime).
 */
suspend fun initializeRoutine(model: ScreenDashboardViewModel, startTime: Long, context: Context) {
    withContext(Dispatchers.Main) {
        model.loadPrefs(context)
    }
    model.viewModelScope.launch {
        var first = true
        V2RayVpnService.status.collect { status ->
            // The first value is the service's state when collecting starts, not a report: it
            // does not undo a connect the model has already begun (CONNECTING). Every later value
            // is a change the service reports.
            if (!(first && model.connectionStatus == ConnectionStatus.CONNECTING) && status != model.connectionStatus) {
                model.changeConnectionStatus(status)
            }
            first = false
        }
    }
    model.initializeLoop(Ref.LongRef().apply { element = startTime - 5000 }, context)
}

/**
 * The session's time is up: stop the VPN and tell the user.
 */
fun handleVpnExpired(model: ScreenDashboardViewModel, context: Context) {
    model.requestStopVpn(context)
    model.showDialogToast("VPN time is over, please connect again!")
}

/**
 * Sends an encrypted order report to the backend and returns its answer ("" on failure).
 */
suspend fun sendOrderRoutine(data: String): String = withContext(Dispatchers.IO) {
    Utils.requestUrlX(data)
}
