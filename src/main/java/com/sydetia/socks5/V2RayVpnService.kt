package com.sydetia.socks5

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.sydetia.core.XrayCore
import java.net.InetAddress
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Opens the tun interface and runs the core with the config Utils.startV2RayVpn built. An intent
 * with action "STOP" stops both. status reports CONNECTED once the core runs, STOP when stopped.
 */
class V2RayVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "STOP") {
            stopCore()
            stopSelf()
            return START_NOT_STICKY
        }
        val config = intent?.getStringExtra("CONFIG") ?: return START_NOT_STICKY
        lastConfig = config
        // A start begins as CONNECTING, so a failed start's STOP below is a change collectors see.
        status.value = ConnectionStatus.CONNECTING
        lastApps = intent.getStringArrayListExtra("APPS").orEmpty()
        try {
            // InetAddress forms: the String forms parse with a method that only Android's runtime has.
            val builder = Builder().setSession(getString(R.string.app_name)).addAddress(InetAddress.getByName("10.10.10.1"), 24)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0).setMtu(intent.getIntExtra("MTU", 1500))
            lastApps.forEach { runCatching { builder.addDisallowedApplication(it) } }
            tun?.close()
            // establish() gives null when the app is not (or no longer) prepared.
            tun = builder.establish()
        } catch (_: Exception) {
        }
        if (XrayCore.start(config)) status.value = ConnectionStatus.CONNECTED else stopCore()
        return START_STICKY
    }

    private fun stopCore() {
        XrayCore.stop()
        runCatching { tun?.close() }
        tun = null
        status.value = ConnectionStatus.STOP
    }

    override fun onRevoke() {
        stopCore()
        stopSelf()
    }

    override fun onDestroy() {
        stopCore()
        super.onDestroy()
    }

    companion object {
        val status = MutableStateFlow(ConnectionStatus.STOP)
        var lastConfig = ""
        var lastApps = emptyList<String>()
    }
}
