/*
 * Lists the servers stored under DATA-SERVERSGP and DATA-SERVERSSE in two sections, measures each
 * one's latency, and stores the chosen server. ScreenServersViewModel parses both lists once and
 * starts one ping per server through pingInto. A tap resolves the hostname off the main thread,
 * writes the server with its endpoint to SELECT-SERVER and raises popBackStack. ScreenServers
 * opens the country filter dialog from the header, filters both sections by filterCc while
 * composing, and pops the route once popBackStack is true. A pending localDialogData is forwarded
 * to the shared dialog host.
 */
package com.sydetia.socks5

import android.content.Context
import android.util.Patterns
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sydetia.socks5.ui.ext.DialogFilterByCcData
import com.sydetia.socks5.ui.ext.HSpacer
import com.sydetia.socks5.ui.ext.ListServersData
import com.sydetia.socks5.ui.ext.LocalDialogData
import com.sydetia.socks5.ui.ext.LocalDialogType
import com.sydetia.socks5.ui.ext.localDialogTrigger
import com.sydetia.socks5.ui.theme.foregroundColor1
import com.sydetia.socks5.ui.theme.foregroundColor2
import java.net.Inet4Address
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The GP and SE server lists that saveServerData stored, a latency per row keyed "GP:id"/"SE:id",
 * and the country filter ("all" shows every server).
 */
class ScreenServersViewModel : BaseViewModel() {
    /**
     * The setters are private, so only initialize fills the lists; each list falls back to empty
     * when its preference is blank or not a readable JSON array.
     */
    var listGp by mutableStateOf<List<ListServersData>>(emptyList())
        private set
    var listSe by mutableStateOf<List<ListServersData>>(emptyList())
        private set
    /**
     * Either "all" or a cc taken from one of the servers; the filter dialog's Apply button sets
     * it.
     */
    var filterCc by mutableStateOf("all")
    var popBackStack by mutableStateOf(false)
    /**
     * Keys carry the section tag so that equal ids in the two lists stay apart; for example, id 3
     * in both lists gives "GP:3" and "SE:3".
     */
    val latencyMap = mutableStateMapOf<String, String>()
    private var initialize = false

    /**
     * Runs once per view model, so reopening the same instance neither parses the lists again nor
     * starts new pings.
     */
    fun initialize(context: Context) {
        if (initialize) return
        initialize = true
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // ListServersData objects rather than maps.
        val type = object : TypeToken<List<ListServersData>>() {}.type
        listGp = runCatching { Gson().fromJson<List<ListServersData>>(Utils.loadPrefs(context, "DATA-SERVERSGP"), type) }.getOrNull() ?: emptyList()
        listSe = runCatching { Gson().fromJson<List<ListServersData>>(Utils.loadPrefs(context, "DATA-SERVERSSE"), type) }.getOrNull() ?: emptyList()
        listGp.forEach { pingInto(latencyMap, "GP:${it.id}", it) }
        listSe.forEach { pingInto(latencyMap, "SE:${it.id}", it) }
    }

    fun selectServer(context: Context, server: ListServersData) {
        // Runs on IO because name lookup blocks. popBackStack is snapshot state read by the
        // composable, so it is set back on Main.
        viewModelScope.launch(Dispatchers.IO) {
            // An IP literal (any name with ':' counts as IPv6) is its own endpoint; a name resolves
            // to its first IPv4 address, and without one nothing is stored.
            val host = server.hostname.lowercase()
            val endpoint = if (Patterns.IP_ADDRESS.matcher(host).matches() || host.contains(":")) host
                else runCatching { InetAddress.getAllByName(host).firstOrNull { it is Inet4Address }?.hostAddress }.getOrNull()
                    ?: return@launch showDialogToast("Cannot resolve server!")
            // copy keeps every other field and replaces only endpoint, so the stored JSON carries
            // the address that pingInto prefers over hostname.
            Utils.savePrefs(context, "SELECT-SERVER", Gson().toJson(server.copy(endpoint = endpoint)))
            withContext(Dispatchers.Main) { popBackStack = true }
        }
    }
}

/**
 * Shows "..." under key, then the latency text of a ping to the server's TCP or UDP port (443 when
 * the port is not numeric), like ScreenCustomViewModel.pingServer.
 */
internal fun BaseViewModel.pingInto(latencyMap: MutableMap<String, String>, key: String, server: ListServersData) {
    // Written before the launch, so the row shows "..." at once, also when the same key is pinged
    // again.
    latencyMap[key] = "..."
    viewModelScope.launch(Dispatchers.IO) {
        // For example, tcp true with tport "8443" pings TCP port 8443, and tcp false with uport ""
        // pings UDP port 443.
        val port = (if (server.tcp) server.tport else server.uport).toIntOrNull() ?: 443
        // A blank endpoint falls back to hostname, so a server not yet resolved is still pinged by
        // name.
        val latency = Utils.ping(server.endpoint.ifBlank { server.hostname }, port, if (server.tcp) "TCP" else "UDP")
        // The map is snapshot state read while composing, so the result is written on Main.
        withContext(Dispatchers.Main) { latencyMap[key] = latency }
    }
}

@Composable
fun ScreenServers(navController: NavController, viewMain: viewMain) {
    val viewModel = viewModel<ScreenServersViewModel>()
    val dialogTrigger = localDialogTrigger.current
    val context = LocalContext.current

    // Unit key: this runs on first composition, and the view model's own flag stops a second
    // parse.
    LaunchedEffect(key1 = Unit) { viewModel.initialize(context) }

    // Forwards a pending dialog request to the shared dialog host, then clears it.
    LaunchedEffect(key1 = viewModel.localDialogData) {
        // Forwarding and then clearing sets the key back to null, so a later request runs the
        // effect again.
        if (viewModel.localDialogData != null) {
            dialogTrigger(viewModel.localDialogData!!)
            viewModel.clearLocalDialogData()
        }
    }

    // A selected server was stored: back to the dashboard.
    LaunchedEffect(key1 = viewModel.popBackStack) {
        // Runs on every change of the flag but navigates only when it is true.
        if (viewModel.popBackStack) navController.popBackStack()
    }

    Scaffold(modifier = Modifier.fillMaxSize(), topBar = {
        ScreenTopRow("Servers", { navController.popBackStack() }) {
            Text(text = "Filter: ${viewModel.filterCc}", color = foregroundColor1, modifier = Modifier.clickable {
                // The options are "all" followed by one entry per distinct cc across both lists,
                // in first-seen order; the first server with each cc supplies its flag and country
                // name. Apply replaces filterCc, and both sections recompose.
                dialogTrigger(LocalDialogData(
                    type = LocalDialogType.FILTER,
                    title = "Filter by country",
                    options = listOf(DialogFilterByCcData("all", text = "All")) + (viewModel.listGp + viewModel.listSe).distinctBy { it.cc }
                        .map { DialogFilterByCcData(it.cc, Utils.getFlag(context, it.cc), it.country) },
                    selected = viewModel.filterCc,
                    negativeText = "Cancel",
                    positiveText = "Apply",
                    onPositiveFilterClick = { viewModel.filterCc = it },
                ))
            })
        }
    }) { contentPadding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(contentPadding)) {
            // Each section header is drawn even when the filter leaves that section with no rows.
            listOf("GP" to viewModel.listGp, "SE" to viewModel.listSe).forEach { (tag, list) ->
                item { Text(text = tag, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
                // The filter runs while composing, so a new filterCc changes what is shown without
                // touching the view model's lists.
                items(list.filter { viewModel.filterCc == "all" || it.cc == viewModel.filterCc }) { server ->
                    val latency = viewModel.latencyMap["$tag:${server.id}"] ?: "..."
                    Row(modifier = Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.selectServer(context, server) }
                        .padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // getFlag falls back to flag_unknown when no drawable matches the code.
                        Image(painter = painterResource(Utils.getFlag(context, server.cc)), contentDescription = null, modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .width(36.dp)
                            .height(24.dp), contentScale = ContentScale.Crop)
                        HSpacer(8.dp)
                        Column(modifier = Modifier.weight(1f)) {
                            Text(text = server.hostname, color = foregroundColor1, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(text = server.location, color = foregroundColor2, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // Only numbers get "ms", so a failed ping reads "999ms". getPingColor
                        // reads "..." as no number, which counts as 999 and takes the same colour.
                        Text(text = if (latency == "...") latency else "${latency}ms", color = Utils.getPingColor(latency), fontSize = 12.sp)
                    }
                    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
                }
            }
        }
    }
}
