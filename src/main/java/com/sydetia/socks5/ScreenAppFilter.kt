/*
 * Lets the user choose which installed apps the VPN's app filter applies to. The screen calls
 * initialize once. It reads the saved package set at once, then lists the installed apps on the IO
 * dispatcher and publishes them on Main. Each tap toggles one package in checked and writes the
 * whole set back to preferences, so nothing needs saving when the screen is left.
 */
package com.sydetia.socks5

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.sydetia.socks5.ui.ext.HSpacer
import com.sydetia.socks5.ui.theme.foregroundColor1
import com.sydetia.socks5.ui.theme.foregroundColor2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The installed apps (label to package name, by label) and the checked packages, which are stored
 * comma-separated in DATA-APPFILTER-LIST for Utils.startV2RayVpn while DATA-APPFILTER is "true".
 */
class ScreenAppFilterViewModel : BaseViewModel() {
    /**
     * Pairs of label and package name. The private setter means only this ViewModel replaces the
     * list, and being Compose state, any replacement recomposes the screen.
     */
    var listApps by mutableStateOf<List<Pair<String, String>>>(emptyList())
        private set
    /**
     * Saved packages that are no longer installed stay in the set and are written back on every
     * toggle.
     */
    var checked by mutableStateOf<Set<String>>(emptySet())
        private set
    /**
     * This flag makes initialize run only once per ViewModel, even when the screen's
     * LaunchedEffect starts again with the ViewModel kept.
     */
    private var initialize = false

    fun initialize(context: Context) {
        if (initialize) return
        initialize = true
        // An empty preference splits into one blank entry, which the filter drops, leaving an
        // empty set.
        checked = Utils.loadPrefs(context, "DATA-APPFILTER-LIST").split(",").filter { it.isNotBlank() }.toSet()
        // Labels load off the main thread; a device may hold hundreds of apps.
        viewModelScope.launch(Dispatchers.IO) {
            val pm = context.packageManager
            // Sorting on the lowercased label makes the order case-insensitive, and labels that
            // compare equal keep the package manager's order.
            val apps = pm.getInstalledApplications(0).map { it.loadLabel(pm).toString() to it.packageName }.sortedBy { it.first.lowercase() }
            withContext(Dispatchers.Main) { listApps = apps }
        }
    }

    fun toggle(context: Context, packageName: String) {
        // The set keeps insertion order. For example, from {a, b}, toggling c gives {a, b, c},
        // which is saved as "a,b,c"; toggling b then saves "a,c".
        checked = if (packageName in checked) checked - packageName else checked + packageName
        Utils.savePrefs(context, "DATA-APPFILTER-LIST", checked.joinToString(","))
    }
}

@Composable
fun ScreenAppFilter(navController: NavController, viewMain: viewMain) {
    val viewModel = viewModel<ScreenAppFilterViewModel>()
    val context = LocalContext.current

    // Keyed on Unit, so this runs each time the screen enters composition; initialize ignores the
    // calls after the first.
    LaunchedEffect(key1 = Unit) { viewModel.initialize(context) }

    Scaffold(modifier = Modifier.fillMaxSize(), topBar = {
        ScreenTopRow("App filter", { navController.popBackStack() })
    }) { contentPadding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(contentPadding)) {
            items(viewModel.listApps) { (label, packageName) ->
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .clickable { viewModel.toggle(context, packageName) }
                    .padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The row and the checkbox both call toggle, so a tap on either changes the
                    // package.
                    Checkbox(checked = packageName in viewModel.checked, onCheckedChange = { viewModel.toggle(context, packageName) })
                    HSpacer(8.dp)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = label, color = foregroundColor1, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(text = packageName, color = foregroundColor2, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
            }
        }
    }
}
