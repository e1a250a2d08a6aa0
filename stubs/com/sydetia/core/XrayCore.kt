// Stands in for the Xray/V2Ray core library (no Android build of it is available): it parses and
// holds the config the project's VpnService hands it and reports running/stopped; it moves no traffic.
package com.sydetia.core

import org.json.JSONObject

object XrayCore {
    @Volatile var isRunning = false
        private set
    @Volatile var config = ""
        private set

    /** Accepts a JSON object with "outbounds" or "inbounds"; returns whether the core runs. */
    @Synchronized
    fun start(config: String): Boolean {
        isRunning = runCatching { JSONObject(config).run { has("outbounds") || has("inbounds") } }.getOrDefault(false)
        this.config = if (isRunning) config else ""
        return isRunning
    }

    @Synchronized
    fun stop() {
        isRunning = false
        config = ""
    }
}
