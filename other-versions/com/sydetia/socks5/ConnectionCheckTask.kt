/*
 * A TimerTask that, on each run, watches the connection state shown in the dashboard and reacts to
 * it. The caller shares the tick counter through a Ref.IntRef so its value persists across runs,
 * and every 100th run refreshes the web view. While the control button reads "DISCONNECT" and an
 * address field holds a real value, the task checks IPv6 and pings the IPv4 or custom host,
 * starting the VPN and binding to SocksVpnService when the ping passes. Otherwise it clears the
 * activity's timer fields and the status labels. Background work goes to Dispatchers.IO and view
 * updates go to Main, and any exception ends the run silently.
 */
package com.sydetia.socks5

import android.content.Intent
import android.content.SharedPreferences
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.util.TimerTask

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConnectionCheckTask(
    private val count: Ref.IntRef,
    private val editTextIPv6: EditText,
    private val buttonControl: Button,
    private val editTextIPv4: EditText,
    private val activity: DashboardActivity,
    private val webView: WebView,
    private val prefs: SharedPreferences,
    private val checkBoxIPv6: CheckBox,
    private val checkBoxIPv4: CheckBox,
    private val textViewCredits: TextView
) : TimerTask() {

    override fun run() {
        try {

            // The counter is incremented before the test, so a count of 99 becomes 100 and
            // triggers a refresh, while 101 to 199 do not.
            if (++count.element % 100 == 0) {
                try {
                    GlobalScope.launch(Dispatchers.IO) {
                        refreshWebView(webView, activity)
                    }
                } catch (e: Exception) {
                }
            }

            // The IPv6 check runs only when the field holds a resolved value, meaning it is not
            // empty, "CHECKING..." or "N/A", and the button shows a connected state.
            if (editTextIPv6.text.toString() != "" && editTextIPv6.text.toString() != "CHECKING..." && editTextIPv6.text.toString() != "N/A" && buttonControl.text == "DISCONNECT") {
                try {
                    GlobalScope.launch(Dispatchers.IO) {
                        checkIpv6Connection(
                            prefs,
                            checkBoxIPv6,
                            activity
                        )
                    }

                } catch (_: Exception) {
                }
            }

            // Any failed condition here takes the reset branch, even if the IPv6 check above was
            // launched on this same run.
            if (editTextIPv4.text.toString() != "" && editTextIPv4.text.toString() != "CHECKING..." && editTextIPv4.text.toString() != "N/A" && buttonControl.text == "DISCONNECT") {
                GlobalScope.launch(Dispatchers.IO) {
                    // The ping target is the stored IPv4 host by default. In custom mode the
                    // custom endpoint and port replace it. Outside custom mode, port keeps
                    // whatever value it already holds.
                    var pingHost = prefs.getString("IPV4", "").toString()

                    if (prefs.getString("CUSTOM", "").toString() == "1") {
                        pingHost = prefs.getString("CUSTOMEPNT", "").toString()
                        port = prefs.getString("CUSTOMPORT", "").toString()
                    }

                    val pingresult = Utils.pingIPAddress(pingHost, port)

                    // vpnstatus must be 0, so a start already under way is not repeated. A ping of
                    // 999 or more never starts the tunnel.
                    if (pingresult.toInt() < 999 && vpnstatus == 0 && checkBoxIPv4.isChecked) {
                        var endpoint = prefs.getString("ENDPOINT", "").toString()
                        var vpnPass = Utils.decrypt(
                            prefs.getString("VPNPASS", "").toString(),
                            "DECRYPTION_KEY_PLACEHOLDER"
                        )
                        var hostName = prefs.getString("HOST", "").toString()
                        // The user name is picked by the activity's rewarded flag: 1 gives
                        // "infiappb" and any other value keeps "infiappa".
                        var vpnUser = "infiappa"

                        if (activity.rewarded == 1) {
                            vpnUser = "infiappb"
                        }

                        // Custom mode overrides the endpoint, the credentials and the host label.
                        // It also blanks the shared ipv6 and ipv4 values before they are passed to
                        // startVpn.
                        if (prefs.getString("CUSTOM", "").toString() == "1") {
                            endpoint = prefs.getString("CUSTOMEPNT", "").toString()
                            vpnUser = prefs.getString("CUSTOMUSER", "").toString()
                            vpnPass = prefs.getString("CUSTOMPASS", "").toString()
                            hostName = "Custom"
                            ipv6 = ""
                            ipv4 = ""
                        }

                        // vpnstatus is set before the start so that overlapping runs skip the
                        // start block. The catch resets it to 0.
                        vpnstatus = 1
                        appstatus

                        try {
                            Utility.startVpn(
                                activity.applicationContext,
                                endpoint,
                                port,
                                vpnUser,
                                vpnPass,
                                apps,
                                vpnmode,
                                ipv6,
                                ipv4,
                                hostName,
                                blacklist
                            )
                            val intent =
                                Intent(activity.applicationContext, SocksVpnService::class.java)
                            // Flags of 0 omit BIND_AUTO_CREATE, so this binding does not create
                            // the service by itself.
                            activity.applicationContext.bindService(
                                intent,
                                activity.mConnection,
                                0
                            )
                        } catch (_: Exception) {
                            // No tunnel came up, so a later tick may try again.
                            vpnstatus = 0
                        }
                    }

                    // The ping result is shown on the main thread on every passing run, whether or
                    // not a start was attempted.
                    withContext(Dispatchers.Main) {
                        showPingResult(
                            activity,
                            pingresult
                        )
                    }
                }
            } else {
                // Zeroing both fields leaves TimeLeftTask idle: it neither counts down nor unbinds
                // until they are set again.
                activity.timeconnect = 0
                activity.timeleft = 0
                vpnstatus = 0
                GlobalScope.launch(Dispatchers.IO) {
                    // run() executes on the Timer thread, so view changes are switched onto Main.
                    withContext(Dispatchers.Main) {
                        activity.findViewById<TextView>(R.id.textViewIPv6).text = "IPv6: ---ms"
                        activity.findViewById<TextView>(R.id.textViewIPv6).setTextColor(
                            ContextCompat.getColor(
                                activity,
                                R.color.ic_launcher_background
                            )
                        )
                        activity.findViewById<TextView>(R.id.textViewIPv4).text = "IPv4: ---ms"
                        activity.findViewById<TextView>(R.id.textViewIPv4).setTextColor(
                            ContextCompat.getColor(
                                activity,
                                R.color.ic_launcher_background
                            )
                        )
                        // The credits label goes back to its idle text, replacing the countdown
                        // that TimeLeftTask writes.
                        textViewCredits.text = "VPN Timer"
                    }
                }
            }
        } catch (_: Exception) {
        }
    }
}
