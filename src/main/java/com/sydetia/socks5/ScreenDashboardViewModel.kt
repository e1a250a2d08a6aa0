/*
 * Backs the dashboard screen of a VPN client. Compose state fields hold the selected server, the
 * connection options and the remaining time, and the UI both reads and writes them. A normal start
 * reads the time limit from preferences, builds either a default or a credential-based outbound
 * and passes it to Utils.startV2RayVpn, after which an ad may add time. Sharing builds local
 * inbound JSON from saved preferences and splices it into a saved template. Purchases go through
 * one lazily created BillingClient, and VPN permission requests go out through vpnAction;
 * initialize must run before loadPrefs has any effect.
 */
package com.sydetia.socks5

import android.app.Activity
import android.content.Context
import android.net.VpnService
import android.os.SystemClock
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.sydetia.security.Crypto
import com.sydetia.socks5.ui.ext.DialogSelectData
import com.sydetia.socks5.ui.ext.ListServersData
import com.sydetia.socks5.ui.ext.LocalDialogData
import com.sydetia.socks5.ui.ext.LocalDialogType
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each request method opens a dialog by assigning a new localDialogData; the lambdas inside it run
 * later, only when the user taps the matching button.
 */
class ScreenDashboardViewModel : BaseViewModel() {

    // Actions
    private val _vpnAction = Channel<VpnAction>()
    /**
     * The channel is created with no capacity, so send suspends until the screen collects the
     * value. That is why checkRequirements sends from a launched coroutine. With receiveAsFlow,
     * each action reaches only one collector.
     */
    val vpnAction: Flow<VpnAction> = _vpnAction.receiveAsFlow()

    /**
     * A value of -1 marks that no traffic sample has been taken yet. initialize resets both
     * counters together with the two history lists.
     */
    private var lastTx = -1L
    private var lastRx = -1L
    /**
     * Snapshot state lists, so any composable that reads them recomposes when entries change.
     * initialize clears them on its first run.
     */
    val rxHistory = mutableStateListOf<Long>()
    val txHistory = mutableStateListOf<Long>()

    /**
     * Once set, this flag makes later initialize calls return at once. loadPrefs does nothing
     * until the flag is set.
     */
    private var initialize = false
    /**
     * Start, stop and share set this to false and launch a coroutine that sets it back to true
     * after 5000 ms. This blocks repeated taps while the VPN changes state.
     */
    var buttonControl by mutableStateOf(true)
    var connectionStatus by mutableStateOf(ConnectionStatus.STOP)
    var clientAsn by mutableStateOf("")
    var clientAso by mutableStateOf("")
    var clientCc by mutableStateOf("__")
    var clientIp by mutableStateOf("")
    var latencyChecking by mutableStateOf("")
    /**
     * Starts as a single entry of "999" rather than an empty list.
     */
    var latencyHistory by mutableStateOf(listOf("999"))
    var latencyNumber by mutableStateOf("")
    var latencyText by mutableStateOf("")
    var mapsUrlChanged by mutableStateOf("")
    var mapsLoaded by mutableStateOf(false)
    var mapsRendered by mutableStateOf(false)
    var orderId by mutableStateOf("")
    /**
     * Set to MAIN or SHARE just before checkRequirements. It is reset to NONE only when VPN
     * permission is already held, so a value other than NONE means that flow stopped to wait for
     * the permission prompt.
     */
    var pendingAction by mutableStateOf(VpnPendingAction.NONE)
    var preConnectionStatus by mutableStateOf(ConnectionStatus.STOP)
    var selectCc by mutableStateOf("")
    var selectCredentials by mutableStateOf("")
    var selectDescription by mutableStateOf("")
    var selectDualstack by mutableStateOf("")
    var selectEndpoint by mutableStateOf("")
    var selectExtra by mutableStateOf("")
    var selectHostname by mutableStateOf("")
    var selectId by mutableStateOf("")
    var selectIpv4 by mutableStateOf("")
    var selectIpv6 by mutableStateOf("")
    var selectLatency by mutableStateOf("")
    var selectLocation by mutableStateOf("")
    var selectPort by mutableStateOf("")
    var selectScore by mutableStateOf("")
    var selectSpeed by mutableStateOf("")
    var selectTcp by mutableStateOf("")
    var selectTport by mutableStateOf("")
    /**
     * requestStartVpn reads its time limit from a different preference for "GP" and "SE". Any
     * other type keeps the earlier vpnTime.
     */
    var selectType by mutableStateOf("GP")
    var selectUdp by mutableStateOf("")
    var selectUport by mutableStateOf("")
    var showMenu by mutableStateOf(false)
    var vpnAppFilter by mutableStateOf(false)
    var vpnBoostSpeed by mutableStateOf(false)
    var vpnBypassLan by mutableStateOf(false)
    var vpnBypassPri by mutableStateOf(false)
    var vpnCloudflare by mutableStateOf(false)
    var vpnCustomMtu by mutableStateOf(false)
    var vpnDnsResolver by mutableStateOf(false)
    var vpnFreedom by mutableStateOf(false)
    var vpnFreedomPublic by mutableStateOf(false)
    var vpnFreedomShare by mutableStateOf(false)
    var vpnIpv4Only by mutableStateOf(false)
    var vpnIpv6Only by mutableStateOf(false)
    var vpnLegacy by mutableStateOf(false)
    var vpnMessage by mutableStateOf("")
    var vpnProtocol by mutableStateOf(false)
    var vpnRemoteDns by mutableStateOf(false)
    /**
     * Remaining connection time in seconds. It is -1 for unlimited (zero-ads start or sharing) and
     * 0 after a stop.
     */
    var vpnTime by mutableStateOf(0L)
    /**
     * Absolute expiry in milliseconds on the SystemClock.elapsedRealtime clock, which keeps
     * counting in sleep and does not follow wall-clock changes. It is a plain field, so changing
     * it alone does not recompose anything.
     */
    var vpnExpire = 0L
    var vpnV2RayEx by mutableStateOf(true)

    // Share
    var shareXtls by mutableStateOf(false)
    var shareShadowsocks by mutableStateOf(false)
    var shareSocks5 by mutableStateOf(false)
    var shareHttp by mutableStateOf(false)

    /**
     * Created on the first setupBillingClient call and reused after that. onCleared ends the
     * connection and drops it.
     */
    var billingClient: BillingClient? = null
    var webViewMaps: WebView? = null

    /**
     * Adds input seconds of VPN time. If the expiry has already passed, the new expiry counts from
     * now; otherwise it extends the old one. Example: expiry 10 s ahead plus 900 gives 910 s.
     * Expiry 5 s in the past plus 900 gives 900 s.
     */
    fun addTime(input: Long) {
        val systemTime = SystemClock.elapsedRealtime()
        vpnExpire = if (vpnExpire < systemTime)
            systemTime + input * 1000L else vpnExpire + input * 1000L
        // Integer division truncates, so 1999 ms left shows as 1 second.
        vpnTime = (vpnExpire - systemTime) / 1000L
    }

    fun changeConnectionStatus(input: ConnectionStatus) {
        connectionStatus = input
    }

    /**
     * In freedom mode the base page is returned with no query. Otherwise both hostname and IPv4
     * must be present to build the query. In any other case the result is an empty string.
     */
    val mapsUrl: String
        get() {
            if (vpnFreedom) return "https://vpnmaps.example/repository/zmapsandroid.php"
            if (selectHostname.isNotEmpty() && selectIpv4.isNotEmpty())
                return "https://vpnmaps.example/repository/zmapsandroid.php?domain=" + selectHostname + "&ipv4=" + selectIpv4
            return ""
        }

    /**
     * Runs its body at most once per ViewModel. The flag is set before the navigateToScreen check,
     * so if navigation is pending, the routine below is never launched by a later call either.
     */
    fun initialize(context: Context, viewMain: viewMain) {
        if (initialize) return
        initialize = true
        if (navigateToScreen != null) return

        // Rebuilds the absolute expiry from the remaining seconds, measured against the current
        // elapsed clock.
        vpnExpire = SystemClock.elapsedRealtime() + vpnTime * 1000L
        var startTime = SystemClock.elapsedRealtime()
        lastTx = -1L
        lastRx = -1L
        txHistory.clear()
        rxHistory.clear()

        // initializeRoutine receives this ViewModel and the start time, and runs on the IO
        // dispatcher.
        viewModelScope.launch(Dispatchers.IO) {
            initializeRoutine(this@ScreenDashboardViewModel, startTime, context)
        }
    }

    /**
     * Copies saved client details and the selected server JSON into state. If Gson returns null or
     * throws, the select fields keep their earlier values. The port comes from its own key, and a
     * blank value becomes "UDP:443".
     */
    fun loadPrefs(context: Context) {
        if (!initialize) return
        clientAsn = Utils.loadPrefs(context, "DATA-CLIENTASN")
        clientAso = Utils.loadPrefs(context, "DATA-CLIENTASO")
        clientCc = Utils.loadPrefs(context, "DATA-CLIENTCC")
        clientIp = Utils.loadPrefs(context, "DATA-CLIENTIP")
        orderId = Utils.loadPrefs(context, "DATA-ORDERID")
        val getSelect = Utils.loadPrefs(context, "SELECT-SERVER")
        try {
            val data = Gson().fromJson(getSelect, ListServersData::class.java)
            if (data != null) {
                selectCc = data.cc
                selectCredentials = data.credentials
                selectDescription = data.description
                selectDualstack = data.dualstack
                selectEndpoint = data.endpoint
                selectExtra = data.extra
                selectHostname = data.hostname
                selectId = data.id
                selectIpv4 = data.ipv4
                selectIpv6 = data.ipv6
                selectLatency = data.latency
                selectLocation = data.location
                selectPort = Utils.loadPrefs(context, "SELECT-PORT").ifBlank { "UDP:443" }
                selectScore = data.score
                selectSpeed = data.speed
                // tcp and udp are not strings in ListServersData, so they are stored as their text
                // form.
                selectTcp = data.tcp.toString()
                selectTport = data.tport
                selectType = data.type
                selectUdp = data.udp.toString()
                selectUport = data.uport
            }
        } catch (_: Exception) {
        }
    }

    /**
     * On Agree, the current Unix time in seconds is saved under DATA-UNIXTIME before
     * finishAffinity is called with 1000.
     */
    fun requestExitApplication(context: Context) {
        localDialogData =
            LocalDialogData(
                type = LocalDialogType.CONFIRM,
                isForceDialog = false,
                title = "Confirm",
                message = "Do you want to exit application?",
                negativeText = "Cancel",
                onNegativeClick = { },
                positiveText = "Agree",
                onPositiveClick = {
                    Utils.savePrefs(context, "DATA-UNIXTIME", (System.currentTimeMillis() / 1000).toString())
                    finishAffinity(1000L)
                }
            )
    }

    /**
     * The flow takes up to three dialogs: an explanation, an optional overwrite warning when an
     * order ID is saved, and then the product list. Each product value is a SKU. Its day count
     * comes from stripping "zeroads", so "zeroads90" gives 90, and any text that is not numeric
     * gives 0.
     */
    fun requestRemoveAds(context: Context) {
        showMenu = false
        val proceedWithPurchase = {
            localDialogData =
                LocalDialogData(
                    type = LocalDialogType.SELECT,
                    isForceDialog = false,
                    items = listOf(
                        DialogSelectData(
                            "→ 1 code for 30 days",
                            "zeroads30"
                        ),
                        DialogSelectData(
                            "→ 1 code for 90 days",
                            "zeroads90"
                        ),
                        DialogSelectData(
                            "→ 1 code for 180 days",
                            "zeroads180"
                        ),
                        DialogSelectData(
                            "→ 1 code for 365 days",
                            "zeroads365"
                        )
                    ),
                    negativeText = "Close",
                    onNegativeClick = { },
                    onItemClick = {
                        setupBillingClient(context, it.value, it.value.replace("zeroads", "").toIntOrNull() ?: 0)
                    },
                    title = "Choose a product you want to purchase:"
                )
        }
        // The first dialog. Its positive button goes either to the overwrite warning or straight
        // to the product list.
        localDialogData =
            LocalDialogData(
                type = LocalDialogType.CONFIRM,
                isForceDialog = false,
                title = "Remove ads",
                message = "When you buy remove ads package, ads will never be displayed and unlimited VPN connection time.<br><br>The system will automatically apply a code for you upon successful payment. This code matches your Google Play order ID (GPA...). Only codes purchased through Google Play can be used in our apps. This is not a subscription package, so you can buy as many codes as you want. If you have already made a purchase, you can go to About → Console to redeem your order ID.",
                negativeText = "Cancel",
                onNegativeClick = { },
                positiveText = "Buy one time code",
                onPositiveClick = {
                    if (orderId.isNotEmpty()) {
                        // A saved orderId means a code is already active, so the user must confirm
                        // once more before reaching the product list.
                        localDialogData =
                            LocalDialogData(
                                type = LocalDialogType.CONFIRM,
                                isForceDialog = false,
                                title = orderId,
                                message = "You currently have one code activated. If you purchase a new code, it will overwrite the old one. Therefore, please consider revoking it first (tap on top right Menu → About → Console to handle this).",
                                negativeText = "Cancel",
                                onNegativeClick = { },
                                positiveText = "Continue buy code",
                                onPositiveClick = { proceedWithPurchase() }
                            )
                    }else{
                        proceedWithPurchase()
                    }
                }
            )
    }

    /**
     * Locks the button for 5 s, sets the status to CONNECTING and sets the time limit. It saves
     * the history and the bypass and filter flags, then starts the tunnel with a default or a
     * credential outbound. Last, it may show an ad.
     */
    fun requestStartVpn(context: Context) {
        buttonControl = false
        viewModelScope.launch {
            delay(5000)
            buttonControl = true
        }
        changeConnectionStatus(ConnectionStatus.CONNECTING)

        // A zero-ads user gets unlimited time (-1). "GP" defaults to 1800 s and "SE" to 3600 s
        // when the saved value is missing or not a number.
        if (isZeroAds(context)) {
            vpnTime = -1L
        } else if (selectType == "GP") {
            vpnTime = Utils.loadPrefs(context, "DATA-TIMEGP").toLongOrNull() ?: 1800L
        } else if (selectType == "SE") {
            vpnTime = Utils.loadPrefs(context, "DATA-TIMESE").toLongOrNull() ?: 3600L
        }
        // The expiry is set only for a limited session. An unlimited session leaves vpnExpire as
        // it was.
        if (vpnTime != -1L) vpnExpire = SystemClock.elapsedRealtime() + vpnTime * 1000L
        // Clearing freedom mode makes mapsUrl point at the selected server again.
        vpnFreedom = false
        saveHistory(context)
        Utils.savePrefs(context, "DATA-BYPASSLAN", vpnBypassLan.toString())
        Utils.savePrefs(context, "DATA-BYPASSPRI", vpnBypassPri.toString())
        Utils.savePrefs(context, "DATA-APPFILTER", vpnAppFilter.toString())

        // Each log is sent in its own IO coroutine. The returned Job is not kept, so the start
        // does not wait for it.
        val startNote: (String) -> Job? = { proto -> viewModelScope.launch(Dispatchers.IO) { sendConnectLog(context, proto) } }
        // The default path, used when vpnV2RayEx is on: the proxy type comes from the Cloudflare
        // flag and a port is picked at random.
        if (vpnV2RayEx) {
            val proxyType = if (vpnCloudflare) "2" else "1"
            // Picks the port range. A dual-stack "IPv6" server uses the 20xxx range for IPv6-only
            // and the 24xxx range when neither mode is forced. IPv4-only and every other server
            // use the 21xxx range. Within each range, type "1" uses the first 25 ports and type
            // "2" the next 10. Example: Cloudflare on, "IPv6", nothing forced: 24026..24035.
            val rand = if (selectDualstack == "IPv6") {
                if (vpnIpv4Only) {
                    when (proxyType) {
                        "1" -> (21001..21025).random()
                        "2" -> (21026..21035).random()
                        else -> 8443
                    }
                } else if (vpnIpv6Only) {
                    when (proxyType) {
                        "1" -> (20001..20025).random()
                        "2" -> (20026..20035).random()
                        else -> 8443
                    }
                } else {
                    when (proxyType) {
                        "1" -> (24001..24025).random()
                        "2" -> (24026..24035).random()
                        else -> 8443
                    }
                }
            } else {
                when (proxyType) {
                    "1" -> (21001..21025).random()
                    "2" -> (21026..21035).random()
                    else -> 8443
                }
            }
            // Only the log text shows 8443 when legacy is off. The random port and the legacy flag
            // are both still passed to startV2RayVpn.
            val result = if (vpnLegacy) rand.toString() else (8443).toString()
            startNote("SOCKS5Ex TCP:$result $proxyType")
            // The three empty strings sit in the positions that shareStart fills with its template
            // and inbounds and that the credential branch fills with its outbound JSON.
            Utils.startV2RayVpn(
                context,
                selectHostname,
                selectEndpoint,
                selectCc,
                vpnCustomMtu,
                proxyType,
                vpnIpv4Only,
                vpnIpv6Only,
                selectDualstack,
                selectSpeed,
                vpnRemoteDns,
                vpnDnsResolver,
                vpnBoostSpeed,
                "",
                "",
                "",
                vpnLegacy,
                rand.toString()
            )
        } else {
            // Credentials have the form "[TAG]|a|b", for example "[SS]|chacha20|pw". Without a
            // "|", the type and the outbound stay empty.
            val hasCred = selectCredentials.isNotEmpty() && selectCredentials.contains("|")
            val parts = if (hasCred) selectCredentials.split("|") else null
            val v5Type = if (parts != null) parts[0] else ""
            val v5Setting =
                if (parts == null) {
                    ""
                } else if (v5Type == "[SS]") {
                    // A missing method falls back to aes-256-gcm, and a missing password to an
                    // empty string.
                    val v5Method = parts.getOrNull(1) ?: "aes-256-gcm"
                    val v5Pass = parts.getOrNull(2) ?: ""
                    """
                        {"tag":"proxy","protocol":"shadowsocks","settings":{"servers":[{"address":"$selectEndpoint","port":$selectTport,"method":"$v5Method","password":"$v5Pass"}]}}
                        """.trimIndent()
                } else if (v5Type == "[S5]") {
                    // A users array is added only when a user name is present. selectTport is
                    // placed unquoted, so it must hold digits for the JSON to parse. The "[HT]"
                    // branch follows the same pattern.
                    val v5User = parts.getOrNull(1) ?: ""
                    val v5Pass = parts.getOrNull(2) ?: ""
                    """
                        {"tag":"proxy","protocol":"socks","settings":{"servers":[{"address":"$selectEndpoint","port":$selectTport${if (v5User.isNotEmpty()) ",\"users\":[{\"user\":\"$v5User\",\"pass\":\"$v5Pass\"}]" else ""}}]}}
                        """.trimIndent()
                } else if (v5Type == "[HT]") {
                    val v5User = parts.getOrNull(1) ?: ""
                    val v5Pass = parts.getOrNull(2) ?: ""
                    """
                        {"tag":"proxy","protocol":"http","settings":{"servers":[{"address":"$selectEndpoint","port":$selectTport${if (v5User.isNotEmpty()) ",\"users\":[{\"user\":\"$v5User\",\"pass\":\"$v5Pass\"}]" else ""}}]}}
                        """.trimIndent()
                } else {
                    ""
                }
            // The log line uses the parsed tag and the server's TCP port, with a fixed proxy type
            // of 1.
            startNote("SOCKS5Ex $v5Type TCP:$selectTport 1")
            // This branch always uses proxy type "1", legacy off and no random port, and passes
            // the built outbound in the third string slot.
            Utils.startV2RayVpn(
                context,
                selectHostname,
                selectEndpoint,
                selectCc,
                vpnCustomMtu,
                "1",
                vpnIpv4Only,
                vpnIpv6Only,
                selectDualstack,
                selectSpeed,
                vpnRemoteDns,
                vpnDnsResolver,
                vpnBoostSpeed,
                "",
                "",
                v5Setting,
                false,
                ""
            )
        }
        // The rewarded interstitial takes priority when it is loaded and allowed. Its reward
        // callback adds 900 s (15 minutes), which matches the text of the connect dialog.
        if (Ads.rewardedInter.value != null && Ads.showRewardedInter.value) {
            val activity = Utils.findActivity(context)
            if (activity != null) {
                Ads.showRewardedInter(
                    activity,
                    { }
                ) {
                    addTime(900L)
                }
                return
            }
        } else if (Ads.interA.value != null || Ads.interIsA.value != null) {
            // A plain interstitial is shown only when its show flag is on. It grants no extra
            // time.
            if (Ads.showInterA.value) {
                val activity = Utils.findActivity(context)
                if (activity != null) {
                    Ads.showInterA(
                        activity,
                        { }
                    )
                }
            }
        }
    }

    /**
     * Locks the button, zeroes the remaining time, marks the status STOP and force-stops the
     * tunnel. In about 10 of every 100 stops (random values 1 to 10 out of 1 to 100), it then asks
     * for an in-app review.
     */
    fun requestStopVpn(context: Context) {
        buttonControl = false
        viewModelScope.launch {
            delay(5000)
            buttonControl = true
        }
        vpnTime = 0
        changeConnectionStatus(ConnectionStatus.STOP)
        Utils.forceStopVpn(context)
        if ((1..100).random() <= 10) {
            // Any exception from the review API is swallowed, because the VPN has already been
            // stopped at this point.
            try {
                val manager = ReviewManagerFactory.create(context)
                manager.requestReviewFlow().addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val activity = Utils.findActivity(context)
                        if (activity != null) {
                            manager.launchReviewFlow(activity, task.result)
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Adds the currently saved server to the front of DATA-HISTORY with the current time in
     * milliseconds and a new UUID, so the list reads newest first. Each call adds exactly one
     * entry.
     */
    fun saveHistory(context: Context) {
        val gson = Gson()

        val getSelect = Utils.loadPrefs(context, "SELECT-SERVER")
        // With no saved server, or JSON that does not parse into one, nothing is written.
        if (getSelect.isBlank()) return

        val selectedServer = try {
            gson.fromJson(getSelect, ListServersData::class.java)
        } catch (_: Exception) {
            null
        } ?: return

        // A missing key defaults to "[]". A corrupt or null list becomes empty, so the old entries
        // are replaced on this save.
        val json = Utils.loadPrefs(context, "DATA-HISTORY", "[]")
        // A TypeToken is needed because Gson cannot see the element type of a generic list at
        // runtime.
        val listType = object : TypeToken<MutableList<ScreenHistoryData>>() {}.type
        val historyList: MutableList<ScreenHistoryData> = try {
            gson.fromJson(json, listType) ?: mutableListOf()
        } catch (_: Exception) {
            mutableListOf()
        }

        historyList.add(
            0,
            ScreenHistoryData(
                selectedServer,
                System.currentTimeMillis(),
                Utils.generateUUID()
            )
        )

        Utils.savePrefs(context, "DATA-HISTORY", gson.toJson(historyList))
    }

    /**
     * Updates the state and persists the port under SELECT-PORT, the key that loadPrefs reads
     * back.
     */
    fun savePortOpenVPN(context: Context, input: String) {
        selectPort = input
        Utils.savePrefs(context, "SELECT-PORT", selectPort)
    }

    fun setupBillingClient(
        context: Context,
        sku: String,
        days: Int
    ) {
        // Only a context that is itself an Activity continues; a wrapped context returns here with
        // no message.
        val activity = context as? Activity ?: return
        // The client, and with it this listener, is reused by later calls, so each purchase
        // reports its own product and days rather than those of the call that created the client.
        val onPurchasesUpdatedListener = PurchasesUpdatedListener { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                // The day count is taken from each purchase's own first product ID, so
                // "zeroads180" gives 180.
                for (item in purchases) {
                    val sku = item.products.first()
                    val days = sku.replace("zeroads", "").toIntOrNull() ?: 0
                    val orderJson = item.originalJson
                    val orderToken = item.purchaseToken
                    val orderId = item.orderId
                    // Completed purchases go to handlePurchased. Pending ones, and state 0 (the
                    // library's unspecified state), are reported and shown to the user.
                    if (item.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        handlePurchased(sku, this, context, days, item)
                    } else if (item.purchaseState == Purchase.PurchaseState.PENDING || item.purchaseState == 0) {
                        // Payment Pending && Payment Unspecified
                        var message = "Payment Pending"
                        var type = "PENDING"
                        var description =
                            "This transaction is currently pending, so you won't receive the code immediately. Please check back after payment is complete (select the exact same product you originally purchased, and we will process it automatically)."
                        if (item.purchaseState == 0) {
                            type = "UNSPECIFIED"
                            message = "Payment Unspecified"
                            description = "This transaction is currently unspecified!"
                        }
                        // Builds an ampersand-joined record with the request parameters, a note of
                        // IAP-PENDING or IAP-UNSPECIFIED, and the order fields.
                        val postData = "magicnum=2&" + Utils.getParams(context) +
                                "&note=" + "IAP-" + type +
                                "&orderjson=" + orderJson +
                                "&ordersku=" + sku +
                                "&ordertoken=" + orderToken +
                                "&orderid=" + orderId +
                                "&orderdays=" + days +
                                "&orderstate=" + type
                        // The record is AES-encrypted, and every "+" in the result is swapped for
                        // the marker CRYPTO, so the text sent contains no "+".
                        val finalData = Crypto.encryptAes(postData).replace("+", "CRYPTO")
                        // Sending and showing the dialog run in separate coroutines, so neither
                        // waits on the other.
                        viewModelScope.launch {
                            sendOrderRoutine(finalData)
                        }
                        viewModelScope.launch {
                            showPurchaseDialog(this@ScreenDashboardViewModel, description, message)
                        }
                    }
                }
            }
        }
        // The client and its listener are built only once. startConnection runs on every call with
        // a BillingSetupListener that carries this call's SKU and days.
        if (billingClient == null) {
            val pendingParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            billingClient = BillingClient.newBuilder(context)
                .setListener(onPurchasesUpdatedListener)
                .enablePendingPurchases(pendingParams)
                .build()
        }
        billingClient?.startConnection(
            BillingSetupListener(this, sku, context, days, activity)
        )
    }

    /**
     * Reads the order JSON, token and ID from the purchase. It then calls the nine-argument
     * handlePurchased in the model's scope with the state "PURCHASED".
     */
    internal fun handlePurchased(sku: String, model: ScreenDashboardViewModel, context: Context, days: Int, item: Purchase) {
        val orderJson = item.originalJson
        val orderToken = item.purchaseToken
        val orderId = item.orderId
        model.viewModelScope.launch {
            handlePurchased(context, "PURCHASED", orderJson, sku, orderToken, orderId, days, item, model)
        }
    }

    /**
     * Returns one inbound JSON object for a local share server, or an empty string for an unknown
     * protocol. XTLS and Shadowsocks also save every value they use, including generated ones.
     */
    fun shareBuild(
        context: Context,
        protocol: String,
        port: String,
        user: String,
        pass: String,
        method: String, // ss
        privKey: String, // xtls
        pubKey: String, // xtls
        uuid: String, // xtls
        shortIds: String, // xtls
        sni: String // xtls
    ): String {
        // A port that is not a number falls back to 1080 for every protocol, so "abc" gives 1080
        // even for HTTP.
        val intPort = port.toIntOrNull() ?: 1080
        // SOCKS5 and HTTP require a password only when both user and pass are set. Otherwise
        // SOCKS5 runs noauth with UDP, and HTTP runs without users. User and password texts are
        // quoted as JSON strings.
        when (protocol) {
            "SOCKS5" -> return """{"port":$intPort,"protocol":"socks","settings":{${if (user.isNotEmpty() && pass.isNotEmpty()) "\"auth\":\"password\",\"users\":[{\"user\":${JSONObject.quote(user)},\"pass\":${JSONObject.quote(pass)}}]" else "\"auth\":\"noauth\",\"udp\":true"}}}"""
            "HTTP" -> return """{"port":$intPort,"protocol":"http","settings":{${if (user.isNotEmpty() && pass.isNotEmpty()) "\"users\":[{\"user\":${JSONObject.quote(user)},\"pass\":${JSONObject.quote(pass)}}]" else "\"allowTransparent\":false"}}}"""
            "XTLS" -> {
                // Empty XTLS values are filled in and saved, so later starts reuse the same
                // identity. Both keys are generated together when either is missing, so the saved
                // pair always matches.
                val getKeys = if (privKey.isEmpty() || pubKey.isEmpty()) Utils.generateCurve25519() else privKey to pubKey
                // A missing UUID is generated, missing short IDs are generated, and a missing SNI
                // becomes a fixed default host name.
                val fixUuid = uuid.ifEmpty { Utils.generateUUID() }
                val fixPrivateKey = getKeys.first
                val fixPublicKey = getKeys.second
                val fixShortIds = shortIds.ifEmpty { Utils.generateShortIds() }
                val fixServer = sni.ifEmpty { "www.microsoft.com" }
                Utils.savePrefs(context, "DATA-SHARE-${protocol}-UUID", fixUuid)
                Utils.savePrefs(context, "DATA-SHARE-${protocol}-PRIVATEKEY", fixPrivateKey)
                Utils.savePrefs(context, "DATA-SHARE-${protocol}-PUBLICKEY", fixPublicKey)
                Utils.savePrefs(context, "DATA-SHARE-${protocol}-SHORTIDS", fixShortIds)
                Utils.savePrefs(context, "DATA-SHARE-${protocol}-SNI", fixServer)
                // The SNI host doubles as the REALITY destination on port 443 and as the only
                // server name.
                return """{"port":$intPort,"protocol":"vless","settings":{"clients":[{"id":"$fixUuid","flow":"xtls-rprx-vision"}],"decryption":"none"},"streamSettings":{"network":"tcp","security":"reality","realitySettings":{"show":false,"dest":"$fixServer:443","xver":0,"serverNames":["$fixServer"],"privateKey":"$fixPrivateKey","shortIds":["$fixShortIds"]}}}"""
            }
            "Shadowsocks" -> {
                // With no method given, aes-256-gcm is used. A missing password is generated as a
                // key for methods starting with "2022-" and as a secure number for the rest. Both
                // are saved.
                val fixMethod = method.ifEmpty { "aes-256-gcm" }
                val fixPass = pass.ifEmpty { if (fixMethod.startsWith("2022-")) Utils.generateShadowsocks2022Key(fixMethod) else Utils.generateSecureNum() }
                Utils.savePrefs(context, "DATA-SHARE-${protocol}-METHOD", fixMethod)
                Utils.savePrefs(context, "DATA-SHARE-${protocol}-PASS", fixPass)
                // Only the password goes through JSONObject.quote; the method is inserted as it
                // is.
                return """{"port":$intPort,"protocol":"shadowsocks","settings":{"method":"$fixMethod","password":${JSONObject.quote(fixPass)},"network":"tcp,udp"}}"""
            }
        }
        return ""
    }

    /**
     * Opens the editor dialog for one share protocol. An empty protocol does nothing. Opening the
     * dialog already saves any defaults that were generated.
     */
    fun shareEdit(context: Context, protocol: String) {
        if (protocol.isNotEmpty()) {
            // Returns the saved value if there is one. Otherwise it runs the fallback and saves
            // the result only when it is not empty, so defaults for the wrong protocol are never
            // stored.
            fun gen(input: String, fallback: () -> String): String {
                val get = Utils.loadPrefs(context, input)
                if (get.isNotEmpty()) return get
                val gen = fallback()
                if (gen.isNotEmpty()) Utils.savePrefs(context, input, gen)
                return gen
            }
            // Port and user are not generated, so a fresh protocol shows them empty.
            val getPort = Utils.loadPrefs(context, "DATA-SHARE-${protocol}-PORT")
            val getUser = Utils.loadPrefs(context, "DATA-SHARE-${protocol}-USER")
            val getMethod = gen("DATA-SHARE-${protocol}-METHOD") { if (protocol == "Shadowsocks") "aes-256-gcm" else "" }
            // For Shadowsocks, the password is a key for the saved "2022-" method or a secure
            // number for any other method. Other protocols get an empty string, which is not
            // saved.
            val getPass = gen("DATA-SHARE-${protocol}-PASS") {
                if (protocol == "Shadowsocks") Utils.generateSecureNum()
                if (protocol == "Shadowsocks") if (getMethod.startsWith("2022-")) Utils.generateShadowsocks2022Key(getMethod) else Utils.generateSecureNum() else ""
            }
            // The UUID, short IDs and SNI get values only for XTLS.
            val getUuid = gen("DATA-SHARE-${protocol}-UUID") { if (protocol == "XTLS") Utils.generateUUID() else "" }
            val getIds = gen("DATA-SHARE-${protocol}-SHORTIDS") { if (protocol == "XTLS") Utils.generateShortIds() else "" }
            val getSni = gen("DATA-SHARE-${protocol}-SNI") { if (protocol == "XTLS") "www.microsoft.com" else "" }
            var getKeyPriv = Utils.loadPrefs(context, "DATA-SHARE-${protocol}-PRIVATEKEY")
            var getKeyPublic = Utils.loadPrefs(context, "DATA-SHARE-${protocol}-PUBLICKEY")
            // Both keys are generated together when either is missing, so the stored pair matches,
            // as in shareBuild.
            if (protocol == "XTLS" && (getKeyPriv.isEmpty() || getKeyPublic.isEmpty())) {
                val keys = Utils.generateCurve25519()
                getKeyPriv = keys.first
                getKeyPublic = keys.second
                Utils.savePrefs(context, "DATA-SHARE-${protocol}-PRIVATEKEY", getKeyPriv)
                Utils.savePrefs(context, "DATA-SHARE-${protocol}-PUBLICKEY", getKeyPublic)
            }
            // On Save, the port is always written. After that, only the fields that belong to this
            // protocol are saved, and the rest of the dialog values are dropped.
            localDialogData =
                LocalDialogData(
                    type = LocalDialogType.SHARE,
                    isForceDialog = false,
                    title = "$protocol config",
                    negativeText = "Cancel",
                    onNegativeClick = { },
                    positiveText = "Save",
                    sharePort = getPort,
                    shareMethod = getMethod,
                    sharePass = getPass,
                    shareUUID = getUuid,
                    sharePrivateKey = getKeyPriv,
                    shareProtocol = protocol,
                    sharePublicKey = getKeyPublic,
                    shareShortIds = getIds,
                    shareSni = getSni,
                    shareUser = getUser,
                    onPositiveShareClick = { port, user, pass, method, keyPrivate, keyPublic, uuid, ids, sni ->
                        Utils.savePrefs(context, "DATA-SHARE-${protocol}-PORT", port)
                        when (protocol) {
                            "SOCKS5", "HTTP" -> {
                                Utils.savePrefs(context, "DATA-SHARE-${protocol}-USER", user)
                                Utils.savePrefs(context, "DATA-SHARE-${protocol}-PASS", pass)
                            }
                            "Shadowsocks" -> {
                                Utils.savePrefs(context, "DATA-SHARE-${protocol}-METHOD", method)
                                Utils.savePrefs(context, "DATA-SHARE-${protocol}-PASS", pass)
                            }
                            "XTLS" -> {
                                Utils.savePrefs(context, "DATA-SHARE-${protocol}-UUID", uuid)
                                Utils.savePrefs(context, "DATA-SHARE-${protocol}-PRIVATEKEY", keyPrivate)
                                Utils.savePrefs(context, "DATA-SHARE-${protocol}-PUBLICKEY", keyPublic)
                                Utils.savePrefs(context, "DATA-SHARE-${protocol}-SHORTIDS", ids)
                                Utils.savePrefs(context, "DATA-SHARE-${protocol}-SNI", sni)
                            }
                        }
                    }
                )
        }
    }

    /**
     * Builds inbounds for each enabled share type in a fixed order: HTTP, SOCKS5, Shadowsocks,
     * XTLS. It splices them into the DATA-V2RAYIFCFG template and starts an unlimited session.
     * Example: with HTTP and SOCKS5 on, "CONFIG" becomes ",{http…},{socks…}".
     */
    fun shareStart(context: Context) {
        fun addInbound(context: Context, type: String, enabled: Boolean, model: ScreenDashboardViewModel, output: MutableList<String>) {
            // A missing port falls back per type: 1080 for SOCKS5, 8080 for HTTP, 8388 for
            // Shadowsocks and 8443 for anything else.
            fun loadPrefsOrPortType(context: Context, input: String): String {
                var t = Utils.loadPrefs(context, "DATA-SHARE-${type}-${input}")
                if (t.isEmpty()) {
                    t = when(type) {
                        "SOCKS5" -> "1080"
                        "HTTP" -> "8080"
                        "Shadowsocks" -> "8388"
                        else -> "8443"
                    }
                }
                return t
            }
            if (!enabled) return
            val getPort = loadPrefsOrPortType(context, "PORT")
            val getUser = Utils.loadPrefs(context, "DATA-SHARE-${type}-USER")
            val getPass = Utils.loadPrefs(context, "DATA-SHARE-${type}-PASS")
            val getMethod = Utils.loadPrefs(context, "DATA-SHARE-${type}-METHOD").ifEmpty { if (type == "Shadowsocks") "aes-256-gcm" else "" }
            val getKeyPriv = Utils.loadPrefs(context, "DATA-SHARE-${type}-PRIVATEKEY")
            val getKeyPublic = Utils.loadPrefs(context, "DATA-SHARE-${type}-PUBLICKEY")
            val getUuid = Utils.loadPrefs(context, "DATA-SHARE-${type}-UUID")
            val getIds = Utils.loadPrefs(context, "DATA-SHARE-${type}-SHORTIDS")
            val getSni = Utils.loadPrefs(context, "DATA-SHARE-${type}-SNI")
            // shareBuild may save generated XTLS or Shadowsocks values here, even if the
            // permission check below then stops the start.
            val setting = model.shareBuild(
                context,
                type,
                getPort,
                getUser,
                getPass,
                getMethod,
                getKeyPriv,
                getKeyPublic,
                getUuid,
                getIds,
                getSni
            )
            if (setting.isNotEmpty()) {
                output.add(setting)
            }
        }
        val getInbound = Utils.loadPrefs(context, "DATA-V2RAYIFCFG").trimIndent()
        val inbounds = mutableListOf<String>()
        addInbound(context, "HTTP", shareHttp, this, inbounds)
        addInbound(context, "SOCKS5", shareSocks5, this, inbounds)
        addInbound(context, "Shadowsocks", shareShadowsocks, this, inbounds)
        addInbound(context, "XTLS", shareXtls, this, inbounds)

        val joinedInbounds = inbounds.joinToString(",")
        val extraInbounds = if (joinedInbounds.isNotEmpty()) """,$joinedInbounds""" else ""
        // Every "CONFIG" in the template is replaced. With no inbounds enabled, it becomes an
        // empty string.
        val setting = getInbound.replace("CONFIG", extraInbounds)
        // If permission is still missing, the share toggle is switched off and the flow stays
        // marked as SHARE.
        pendingAction = VpnPendingAction.SHARE
        if (!checkRequirements(context)) {
            vpnFreedomShare = false
            return
        } else {
            pendingAction = VpnPendingAction.NONE
        }
        buttonControl = false
        viewModelScope.launch {
            delay(5000)
            buttonControl = true
        }
        changeConnectionStatus(ConnectionStatus.CONNECTING)
        // A share session has no time limit.
        vpnTime = -1L
        Utils.startV2RayVpn(
            context,
            selectHostname,
            selectEndpoint,
            selectCc,
            vpnCustomMtu,
            "1",
            vpnIpv4Only,
            vpnIpv6Only,
            selectDualstack,
            selectSpeed,
            vpnRemoteDns,
            vpnDnsResolver,
            vpnBoostSpeed,
            setting,
            extraInbounds,
            "",
            false,
            ""
        )
        // When public sharing is on, the finished template goes to the two-argument shareStart on
        // the IO dispatcher.
        if (vpnFreedomPublic) viewModelScope.launch(Dispatchers.IO) {
            shareStart(setting, context)
        }
    }

    /**
     * With no server selected and the VPN stopped, this navigates to the server list. Otherwise it
     * checks permission, then ad consent for users who see ads, then opens a connect or disconnect
     * dialog.
     */
    fun showConnectDialog(context: Context) {
        if (selectHostname.isEmpty() && connectionStatus == ConnectionStatus.STOP) {
            navigateToScreen = "servers"
            return
        }
        pendingAction = VpnPendingAction.MAIN
        if (!checkRequirements(context)) {
            return
        } else {
            pendingAction = VpnPendingAction.NONE
        }
        if (!isZeroAds(context)) {
            // A user who sees ads in a GDPR region without personalized-ad consent is sent to the
            // consent dialog, and no connect dialog opens.
            if (GDPRHelper.isGDPR(context)) {
                if (!GDPRHelper.canShowPersonalizedAds(context)) {
                    showDialogConsent(context)
                    return
                }
            }
        }
        // True only when the status is STOP. Any other status, including CONNECTING, makes the
        // dialog offer to disconnect.
        var isConnecting = connectionStatus == ConnectionStatus.STOP
        val message = if (!isConnecting) "Do you want to disconnect VPN?" else (if (isZeroAds(context)) "Do you want to connect VPN?" else "Rewarded Inter ads will help you increase VPN time (15 mins).")
        // Example: a user who sees ads, with boost already on, gets the label "Connect (ads)
        // (300%)".
        val action2Label = if (isConnecting) "Connect" + (if (!isZeroAds(context)) " (ads)" else "") + (if (vpnBoostSpeed) " (300%)" else "") else "Disconnect"
        // The neutral button is offered only before connecting and only while boost is off.
        val action3Label = if (isConnecting && !vpnBoostSpeed) "300% VPN speed?" else null
        // The status is checked again at click time, so a status change while the dialog is open
        // still leads to the right action.
        val action2 = { _: String ->
            if (connectionStatus == ConnectionStatus.STOP) {
                requestStartVpn(context)
            } else {
                requestStopVpn(context)
            }
        }
        // Opens a second confirm dialog. Watching a rewarded ad to the end sets the boost flag; if
        // no ad is available, a toast is shown instead.
        val action3 = if (isConnecting) { {
            localDialogData =
                LocalDialogData(
                    type = LocalDialogType.CONFIRM,
                    isForceDialog = false,
                    title = "Rewarded ads",
                    message = "If you choose to watch rewarded ads, VPN speed will be significantly increased 300%; this feature applies best to sponsor .COM servers. Do you want to watch ads?",
                    negativeText = "Cancel",
                    onNegativeClick = { },
                    positiveText = "Watch",
                    onPositiveClick = {
                        if ((Ads.rewarded.value != null || Ads.rewardedIs.value != null) && Ads.showRewarded.value) {
                            val activity = Utils.findActivity(context)
                            if (activity != null) {
                                Ads.showRewarded(
                                    activity,
                                    { }
                                ) {
                                    // Set only inside the reward callback. requestStartVpn passes
                                    // the flag to startV2RayVpn on the next start.
                                    vpnBoostSpeed = true
                                }
                            }
                        } else {
                            showDialogToast("Currently, no rewarded ads are available! Please try again later.")
                        }
                    }
                )
        } } else null

        localDialogData =
            LocalDialogData(
                type = LocalDialogType.CONFIRM,
                isForceDialog = false,
                title = selectHostname,
                message = message,
                negativeText = "Cancel",
                onNegativeClick = { },
                onPositiveClick = action2,
                positiveText = action2Label,
                neutralText = action3Label,
                onNeutralClick = action3,
                titleIcon = Utils.getFlag(context, selectCc)
            )
    }

    /**
     * Ends the billing connection and clears the reference so that no later call reuses a closed
     * client.
     */
    override fun onCleared() {
        super.onCleared()
        billingClient?.endConnection()
        billingClient = null
    }

    /**
     * VpnService.prepare returns an Intent while the user has not yet granted VPN permission, and
     * null once it is granted. The Intent is sent to the screen, and false is returned at once,
     * before the user answers.
     */
    private fun checkRequirements(context: Context): Boolean {
        val prepareIntent = VpnService.prepare(context)
        if (prepareIntent != null) {
            viewModelScope.launch {
                _vpnAction.send(VpnAction.VpnPrepare(prepareIntent))
            }
            return false
        }
        return true
    }
}
