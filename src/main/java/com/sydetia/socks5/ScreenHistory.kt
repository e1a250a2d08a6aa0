/*
 * Shows the servers the user connected to before, read from the DATA-HISTORY preference, and lets
 * the user pick one again. ScreenHistoryViewModel parses and sorts the list once and starts one
 * background ping per entry into latencyMap, keyed by uuid. When the user picks an entry, it
 * writes that entry's server to SELECT-SERVER and raises popBackStack. ScreenHistory draws the
 * list, starts initialization in a one-shot effect and pops the route once popBackStack is true.
 * ScreenTopRow is the shared header, which ScreenServers also uses.
 */
package com.sydetia.socks5

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.google.gson.Gson
import com.sydetia.socks5.ui.ext.HSpacer
import com.sydetia.socks5.ui.ext.ListHistory
import com.sydetia.socks5.ui.theme.backgroundColor1
import com.sydetia.socks5.ui.theme.foregroundColor1
import com.sydetia.socks5.ui.theme.foregroundColor2

/**
 * The servers saved in DATA-HISTORY by connecting, newest first, with a latency per entry uuid.
 */
class ScreenHistoryViewModel : BaseViewModel() {
    /**
     * The setter is private, so only initialize replaces the list, and the composable recomposes
     * whenever it does.
     */
    var listHistory by mutableStateOf<List<ScreenHistoryData>>(emptyList())
        private set
    /**
     * Set true once an entry is stored; the composable's effect keyed on this value does the
     * navigation.
     */
    var popBackStack by mutableStateOf(false)
    /**
     * Latency text per entry uuid. pingInto writes "..." first and later the measured value on
     * Dispatchers.Main, and a row with no key also shows "...".
     */
    val latencyMap = mutableStateMapOf<String, String>()
    private var initialize = false

    /**
     * The guard keeps a repeated call, such as the one-shot effect running again after the screen
     * is recomposed from scratch with the same view model, from parsing again and starting a
     * second round of pings.
     */
    fun initialize(context: Context) {
        if (initialize) return
        initialize = true
        // Blank or unreadable history shows as empty.
        listHistory = (runCatching { Gson().fromJson<List<ScreenHistoryData>>(Utils.loadPrefs(context, "DATA-HISTORY"), ScreenHistoryListType().type) }
            .getOrNull() ?: emptyList()).sortedByDescending { it.time }
        // Entries that share a uuid share one latency key, so the later ping overwrites the
        // earlier one.
        listHistory.forEach { pingInto(latencyMap, it.uuid, it.server) }
    }

    fun selectServer(context: Context, item: ScreenHistoryData) {
        // Writes the same key as ScreenServersViewModel.selectServer, but stores the entry's
        // server as it is, with no new endpoint lookup.
        Utils.savePrefs(context, "SELECT-SERVER", Gson().toJson(item.server))
        popBackStack = true
    }
}

/**
 * The top row of the servers, history, app filter and about screens: back icon, title, actions.
 */
@Composable
fun ScreenTopRow(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    // The status-bar inset padding comes before the 48 dp height, so the row is 48 dp of content
    // plus the inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor1)
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = 16.dp)
            .height(48.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(painter = painterResource(id = R.drawable.ic_arrow_back_ios_new_24dp), contentDescription = "Back", modifier = Modifier
            .size(24.dp)
            .clip(CircleShape)
            .clickable { onBack() }, tint = foregroundColor1)
        HSpacer(8.dp)
        Text(text = title, color = foregroundColor1)
        // The weighted spacer pushes the actions slot to the right edge, however long the title
        // is.
        Spacer(Modifier.weight(1f))
        actions()
    }
}

@Composable
fun ScreenHistory(navController: NavController, viewMain: viewMain) {
    val viewModel = viewModel<ScreenHistoryViewModel>()
    val context = LocalContext.current

    // The Unit key makes this run on first composition; the view model's own flag stops a repeat.
    LaunchedEffect(key1 = Unit) { viewModel.initialize(context) }

    // A selected entry was stored: back to the dashboard.
    LaunchedEffect(key1 = viewModel.popBackStack) {
        // Keyed on the flag, so it runs on every change but navigates only when the flag is true.
        if (viewModel.popBackStack) navController.popBackStack()
    }

    Scaffold(modifier = Modifier.fillMaxSize(), topBar = {
        ScreenTopRow("History", { navController.popBackStack() })
    }) { contentPadding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(contentPadding)) {
            // The empty message is an extra item; with an empty list the items call below adds
            // nothing.
            if (viewModel.listHistory.isEmpty()) {
                item { Text(text = "No history yet", color = foregroundColor2, modifier = Modifier.padding(16.dp)) }
            }
            // Rows show "..." until the entry's ping reports; a tap stores the entry and raises
            // popBackStack.
            items(viewModel.listHistory) { item ->
                ListHistory(item, viewModel.latencyMap[item.uuid] ?: "...") { viewModel.selectServer(context, item) }
            }
        }
    }
}
