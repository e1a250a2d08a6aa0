/*
 * Shows the dashboard: the client's address details, the selected server, connection status and
 * time, the connect button, VPN options, device-sharing switches, and a menu to the other screens.
 * State lives in ScreenDashboardViewModel. The screen turns its one-shot fields (localDialogData,
 * navigateToScreen, finishAffinity and the vpnAction flow) into dialogs, navigation, finishing the
 * activity and the VPN permission screen. The server selection is reloaded from preferences on
 * first composition and on every resume, because the other screens store their choice there. After
 * VPN permission is granted, pendingAction decides which action runs again.
 */
package com.sydetia.socks5

import android.app.Activity
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.sydetia.socks5.ui.ext.DropdownMenu
import com.sydetia.socks5.ui.ext.DropdownMenuData
import com.sydetia.socks5.ui.ext.HLSpacer
import com.sydetia.socks5.ui.ext.HSpacer
import com.sydetia.socks5.ui.ext.VSpacer
import com.sydetia.socks5.ui.ext.localDialogTrigger
import com.sydetia.socks5.ui.theme.backgroundColor1
import com.sydetia.socks5.ui.theme.foregroundColor1
import com.sydetia.socks5.ui.theme.foregroundColor2

@Composable
fun ScreenDashboard(navController: NavController, viewMain: viewMain) {
    // Scoped to this destination's back stack entry, so the state survives trips to the other
    // screens.
    val viewModel = viewModel<ScreenDashboardViewModel>()

    val dialogTrigger = localDialogTrigger.current
    val context = LocalContext.current

    // The VPN permission screen; once granted, the action that asked for it runs again.
    val vpnPrepare = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) when (viewModel.pendingAction) {
            VpnPendingAction.MAIN -> viewModel.showConnectDialog(context)
            VpnPendingAction.SHARE -> {
                viewModel.vpnFreedomShare = true
                viewModel.shareStart(context)
            }
            VpnPendingAction.NONE -> {}
        }
    }

    // initialize runs before loadPrefs, so the stored selection is read after setup.
    LaunchedEffect(key1 = Unit) {
        viewModel.initialize(context, viewMain)
        // Back from Servers/History: read the selection they stored.
        viewModel.loadPrefs(context)
    }

    // Back from CustomActivity's Select the activity resumes: read the selection it stored.
    LifecycleResumeEffect(Unit) {
        // Nothing has to be undone on pause, so the required onPauseOrDispose block is empty.
        viewModel.loadPrefs(context)
        onPauseOrDispose { }
    }

    LaunchedEffect(key1 = Unit) {
        // Collects for as long as the screen is composed; each VpnPrepare launches the permission
        // intent through the launcher above.
        viewModel.vpnAction.collect { action ->
            when (action) {
                is VpnAction.VpnPrepare -> vpnPrepare.launch(action.intent)
            }
        }
    }

    // Forwards a pending dialog request to the shared dialog host, then clears it.
    LaunchedEffect(key1 = viewModel.localDialogData) {
        if (viewModel.localDialogData != null) {
            dialogTrigger(viewModel.localDialogData!!)
            viewModel.clearLocalDialogData()
        }
    }

    // Clearing after navigating keeps the same route from being navigated again when the effect
    // restarts.
    LaunchedEffect(key1 = viewModel.navigateToScreen) {
        viewModel.navigateToScreen?.let {
            navController.navigate(it)
            viewModel.clearNavigateToScreen()
        }
    }

    // finishAffinity closes this activity and the ones below it in its task. If the context is not
    // an Activity, the safe cast skips the call.
    LaunchedEffect(key1 = viewModel.finishAffinity) {
        if (viewModel.finishAffinity) (context as? Activity)?.finishAffinity()
    }

    // Each entry closes the menu before its action.
    fun menuItem(icon: Int, text: String, action: () -> Unit) =
        DropdownMenuData(icon, onClick = { viewModel.showMenu = false; action() }, text = text)

    Scaffold(modifier = Modifier.fillMaxSize(), topBar = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(backgroundColor1)
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = 16.dp)
                .height(48.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = stringResource(R.string.app_name), color = foregroundColor1)
            Spacer(Modifier.weight(1f))
            Box {
                // The icon opens the menu, and DropdownMenu's trailing lambda closes it.
                Icon(painter = painterResource(id = R.drawable.ic_more_vert_24dp), contentDescription = "Menu", modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .clickable { viewModel.showMenu = true }, tint = foregroundColor1)
                DropdownMenu(viewModel.showMenu, listOf(
                    menuItem(R.drawable.ic_network_ping_24dp, "Servers") { navController.navigate("servers") },
                    menuItem(R.drawable.ic_123_24dp, "History") { navController.navigate("history") },
                    menuItem(R.drawable.ic_add_24dp, "Custom") { navController.navigate("custom") },
                    menuItem(R.drawable.ic_search_24dp, "App filter") { navController.navigate("appfilter") },
                    menuItem(R.drawable.ic_done_24dp, "About") { navController.navigate("about") },
                    menuItem(R.drawable.ic_cancel_24dp, "Remove ads") { viewModel.requestRemoveAds(context) },
                    menuItem(R.drawable.ic_close_24dp, "Exit") { viewModel.requestExitApplication(context) }
                )) { viewModel.showMenu = false }
            }
        }
    }) { contentPadding ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)) {
            Text(text = "IP: ${viewModel.clientIp}", color = foregroundColor1)
            // The country code is stored in whatever case it came in and is uppercased only for
            // display.
            Text(text = "Country: ${viewModel.clientCc.uppercase()}", color = foregroundColor2)
            Text(text = "Organisation: ${viewModel.clientAso}", color = foregroundColor2)
            HLSpacer()

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Utils.getFlag maps selectCc to a drawable id.
                Image(painter = painterResource(id = Utils.getFlag(context, viewModel.selectCc)), contentDescription = null, modifier = Modifier.size(32.dp))
                HSpacer(8.dp)
                Column {
                    Text(text = viewModel.selectHostname.ifEmpty { "No server selected" }, color = foregroundColor1)
                    Text(text = viewModel.selectLocation, color = foregroundColor2)
                    Text(text = "Port: ${viewModel.selectPort}", color = foregroundColor2)
                }
            }
            VSpacer(8.dp)
            Text(text = "Status: ${viewModel.connectionStatus.name}", color = foregroundColor1)
            // -1 is the unlimited session; otherwise the seconds left as mm:ss.
            val time = viewModel.vpnTime
            // For example, 125 seconds shows as 02:05.
            Text(text = "Time: " + (if (time == -1L) "Unlimited" else "%02d:%02d".format(time / 60, time % 60)), color = foregroundColor2)
            Text(text = "Latency: ${viewModel.latencyText}", color = foregroundColor2)
            VSpacer(8.dp)
            // One button both connects and disconnects through showConnectDialog. Its label
            // follows the status, and buttonControl can disable it.
            Button(
                onClick = { viewModel.showConnectDialog(context) },
                enabled = viewModel.buttonControl,
                modifier = Modifier.fillMaxWidth().testTag("connectButton")
            ) {
                Text(text = if (viewModel.connectionStatus == ConnectionStatus.STOP) "Connect" else "Disconnect")
            }
            HLSpacer()

            // The options that requestStartVpn reads.
            listOf(
                "V2Ray Ex" to viewModel::vpnV2RayEx,
                "Cloudflare" to viewModel::vpnCloudflare,
                "Legacy ports" to viewModel::vpnLegacy,
                "IPv4 only" to viewModel::vpnIpv4Only,
                "IPv6 only" to viewModel::vpnIpv6Only,
                "Remote DNS" to viewModel::vpnRemoteDns,
                "DNS resolver" to viewModel::vpnDnsResolver,
                "Custom MTU" to viewModel::vpnCustomMtu,
                "Bypass LAN" to viewModel::vpnBypassLan,
                "Bypass private" to viewModel::vpnBypassPri,
                "Use app filter" to viewModel::vpnAppFilter,
            ).forEach { (label, option) ->
                DashboardSwitch(label, option.get()) { option.set(it) }
            }
            HLSpacer()

            Text(text = "Share this device", color = foregroundColor1)
            listOf(
                "SOCKS5" to viewModel::shareSocks5,
                "HTTP" to viewModel::shareHttp,
                "Shadowsocks" to viewModel::shareShadowsocks,
                "XTLS" to viewModel::shareXtls,
            ).forEach { (protocol, option) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight lets the switch fill the row, leaving the edit link at the end.
                    DashboardSwitch(protocol, option.get(), Modifier.weight(1f)) { option.set(it) }
                    Text(text = "Edit $protocol", color = foregroundColor2, modifier = Modifier
                        .clickable { viewModel.shareEdit(context, protocol) }
                        .padding(8.dp))
                }
            }
            // Shares the connect button's buttonControl gate. Switching on starts sharing;
            // switching off stops the VPN through requestStopVpn.
            DashboardSwitch("Share", viewModel.vpnFreedomShare, enabled = viewModel.buttonControl) {
                viewModel.vpnFreedomShare = it
                if (it) viewModel.shareStart(context) else viewModel.requestStopVpn(context)
            }
            // Only stores the flag; nothing starts here.
            DashboardSwitch("Public", viewModel.vpnFreedomPublic) { viewModel.vpnFreedomPublic = it }

            val mapsUrl = viewModel.mapsUrl
            if (mapsUrl.isNotEmpty()) {
                VSpacer()
                // The WebView is created once. update loads only when the URL differs, so
                // recompositions do not reload the page.
                AndroidView(
                    factory = { WebView(it).apply { settings.javaScriptEnabled = true } },
                    update = { if (it.url != mapsUrl) it.loadUrl(mapsUrl) },
                    modifier = Modifier.fillMaxWidth().height(240.dp)
                )
            }
        }
    }
}

/**
 * A labelled switch; the whole row toggles, so a tap on the label works too.
 */
@Composable
private fun DashboardSwitch(
    label: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit
) {
    // The Switch has no onCheckedChange of its own, so each tap is handled once, by the row's
    // toggleable. Role.Switch tells accessibility services the row acts as a switch.
    Row(
        modifier = modifier
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onChange)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
        HSpacer(8.dp)
        Text(text = label, color = foregroundColor1)
    }
}
