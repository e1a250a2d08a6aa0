/*
 * Backs a screen of user-entered proxy servers. The servers are stored as JSON under the
 * DATA-CUSTOM preference and loaded into listDefault, and performSearch filters that into
 * listCustomData and refreshes titleServers. Latency probes run on IO coroutines and post their
 * text into latencyMap, keyed by entry uuid. Adding or editing runs through addServer or
 * prepareForEdit, then confirmAddProxy, which resolves the host, saves the entry and reloads the
 * list. selectServer resolves the chosen entry, writes it under SELECT-SERVER, then raises
 * popBackStack.
 */
package com.sydetia.socks5

import android.content.Context
import android.util.Patterns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.sydetia.socks5.ui.ext.ListServersData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.Inet4Address
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScreenCustomViewModel : BaseViewModel() {

    /**
     * The list the screen shows. shuffleServers and sortByTime reorder it, but the next
     * performSearch replaces it with listDefault's order.
     */
    var listCustomData by mutableStateOf<List<ScreenHistoryData>>(emptyList())
        private set // Public read

    var searchText by mutableStateOf("")
        private set // Public read

    var titleServers by mutableStateOf("")
        private set // Public read

    /**
     * Everything loaded from DATA-CUSTOM, unfiltered. deleteServer and confirmAddProxy replace it,
     * and performSearch reads it.
     */
    private var listDefault by mutableStateOf<List<ScreenHistoryData>>(emptyList())
    /**
     * Guard so initialize does its work only once per ViewModel instance.
     */
    private var initialize = false
    var showMenu by mutableStateOf(false)
    var showSearch by mutableStateOf(false)
    var popBackStack by mutableStateOf(false)
    var showDialogAdd by mutableStateOf(false)
    /**
     * Dialog type: 1, 2 and 3 select the credential prefix built in confirmAddProxy, and a
     * successful save resets it to 0.
     */
    var proxyType by mutableStateOf(0)
    /**
     * Latency text per entry uuid. "..." marks a probe in progress until Utils.ping's result
     * replaces it.
     */
    val latencyMap = mutableStateMapOf<String, String>()
    // The id of the stored SELECT-SERVER, read once in initialize; its row shows as in use.
    var selectedId: String? = null
        private set
    // The entry open in DialogAddProxy for editing; confirmAddProxy replaces it when saving.
    var editItem: ScreenHistoryData? = null
        private set

    fun initialize(context: Context) {
        if (initialize) return
        initialize = true
        // The list is loaded only when navigateToScreen is null. Otherwise the lists stay empty,
        // and initialize still counts as done.
        if (navigateToScreen == null) {
            listDefault = loadListCustom(context)
            performSearch()
            // Any failure reading or parsing the stored selection leaves selectedId null instead
            // of throwing.
            selectedId = runCatching { Gson().fromJson(Utils.loadPrefs(context, "SELECT-SERVER"), ListServersData::class.java)?.id }.getOrNull()
        }
    }

    fun pingAllServers() {
        viewModelScope.launch {
            // Clearing first drops results for entries no longer shown. Each shown entry is then
            // marked pending before its probe starts.
            latencyMap.clear()
            listCustomData.forEach { latencyMap[it.uuid] = "..." }
            pingListServers(listCustomData)
        }
    }

    fun pingServer(uuid: String) {
        val item = listCustomData.find { it.uuid == uuid } ?: return
        val server = item.server
        
        latencyMap[uuid] = "..."
        
        viewModelScope.launch(Dispatchers.IO) {
            // Port text that is not a number falls back to 443. For example, tcp true with tport
            // "abc" probes port 443 over TCP.
            val port = if (server.tcp) server.tport.toIntOrNull() ?: 443 else server.uport.toIntOrNull() ?: 443
            val connectType = if (server.tcp) "TCP" else "UDP"
            val latency = Utils.ping(server.endpoint, port, connectType)
            // viewModelScope launches on the main dispatcher by default, so the snapshot map is
            // written there instead of from the IO thread.
            viewModelScope.launch {
                latencyMap[uuid] = latency
            }
        }
    }

    /**
     * Starts one IO coroutine per entry, so probes run in parallel and results can arrive in any
     * order.
     */
    fun pingListServers(list: List<ScreenHistoryData>) {
        list.forEach { item ->
            viewModelScope.launch(Dispatchers.IO) {
                val server = item.server
                val port = if (server.tcp) server.tport.toIntOrNull() ?: 443 else server.uport.toIntOrNull() ?: 443
                val connectType = if (server.tcp) "TCP" else "UDP"
                val latency = Utils.ping(server.endpoint, port, connectType)
                viewModelScope.launch {
                    latencyMap[item.uuid] = latency
                }
            }
        }
    }

    fun onSearchTextChanged(text: String) {
        searchText = text
        performSearch()
    }

    fun clearSearchText() {
        searchText = ""
        performSearch()
    }

    fun shuffleServers() {
        listCustomData = listCustomData.shuffled()
    }

    fun sortByTime(value: String) {
        listCustomData = if (value == "ON") {
            // Sorts on the decimal string of time, not the number. So 1000 sorts before 999, while
            // timestamps with the same digit count order as numbers. "ON" gives ascending order,
            // and any other value gives descending.
            listCustomData.sortedBy { it.time.toString() }
        } else {
            listCustomData.sortedByDescending { it.time.toString() }
        }
    }

    fun clearData(context: Context) {
        // Writes an empty JSON array, which loadListCustom turns into an empty list. latencyMap is
        // left as it is.
        Utils.savePrefs(context, "DATA-CUSTOM", "[]")
        listDefault = loadListCustom(context)
        performSearch()
    }

    fun selectServer(context: Context, uuid: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Looks up the list as it is when this runs on IO. An unknown uuid ends without
            // saving.
            val item = listCustomData.find { it.uuid == uuid } ?: return@launch
            val server = item.server
            
            // Text that matches the IP pattern or contains a colon is taken as a literal address.
            // Anything else is looked up by DNS.
            val isIp = Patterns.IP_ADDRESS.matcher(server.hostname.lowercase()).matches() || 
                       server.hostname.lowercase().contains(":")

            if (!isIp) {
                try {
                    // Only the first IPv4 result is used. If there is none, or the lookup throws,
                    // nothing is saved and popBackStack stays false.
                    val address = InetAddress.getAllByName(server.hostname.lowercase())
                        .firstOrNull { it is Inet4Address }

                    // This assigns to the same ListServersData object held in the in-memory list,
                    // but DATA-CUSTOM is not rewritten here.
                    address?.hostAddress?.let { ipv4 ->
                        server.endpoint = ipv4
                    } ?: return@launch
                } catch (_: Exception) {
                    return@launch
                }
            } else {
                server.endpoint = server.hostname.lowercase()
            }

            // The whole server, with its fresh endpoint, becomes the stored selection; initialize
            // later reads only its id.
            Utils.savePrefs(context, "SELECT-SERVER", Gson().toJson(server))

            withContext(Dispatchers.Main) {
                popBackStack = true
            }
        }
    }

    fun deleteServer(context: Context, uuid: String) {
        // Works on listDefault, so the entry is removed even when the current search hides it.
        val currentList = listDefault.filter { it.uuid != uuid }

        // No matching uuid means nothing changed, so storage is left untouched.
        if (currentList.size == listDefault.size) return

        val newJson = Gson().toJson(currentList)

        Utils.savePrefs(context, "DATA-CUSTOM", newJson)

        latencyMap.remove(uuid)

        listDefault = currentList
        performSearch()
    }

    private fun loadListCustom(context: Context): List<ScreenHistoryData> {
        val s = Utils.loadPrefs(context, "DATA-CUSTOM")
        // A blank or empty-array value skips parsing. Invalid JSON also yields an empty list,
        // through the catch.
        if (s.isBlank() || s == "[]") {
            return emptyList()
        }
        return try {
            // The TypeToken keeps the element type at runtime, so Gson builds ScreenHistoryData
            // objects.
            val type = object : TypeToken<List<ScreenHistoryData>>() {}.type
            Gson().fromJson<List<ScreenHistoryData>>(s, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun performSearch() {
        // Only trimmed text counts, so a query made only of spaces shows the whole list.
        val query = searchText.trim()

        listCustomData = if (query.isEmpty()) {
            listDefault
        } else {
            listDefault.filter { item ->
                val server = item.server
                // A case-insensitive substring match on any of these five fields keeps the entry.
                // For example, query "de" keeps an entry whose cc is "DE".
                server.cc.contains(query, ignoreCase = true) ||
                        server.description.contains(query, ignoreCase = true) ||
                        server.endpoint.contains(query, ignoreCase = true) ||
                        server.hostname.contains(query, ignoreCase = true) ||
                        server.location.contains(query, ignoreCase = true)
            }
        }

        // Counts the filtered list, so the title follows the current search.
        titleServers = "${listCustomData.size}↓ Custom"
    }

    fun addServer(type: Int) {
        // Clearing editItem makes the next confirm add a new entry instead of replacing one.
        editItem = null
        proxyType = type
        showDialogAdd = true
    }

    fun prepareForEdit(index: Int) {
        // index points into the filtered and possibly reordered listCustomData, not into
        // listDefault.
        val item = listCustomData[index]
        // The type comes from the text before the first "|" of credentials, and any prefix other
        // than "[HT]" or "[S5]" opens type 3. editItem is set after addServer, because addServer
        // clears it.
        addServer(when (item.server.credentials.substringBefore("|")) { "[HT]" -> 1; "[S5]" -> 2; else -> 3 })
        editItem = item
    }

    fun confirmAddProxy(context: Context, host: String, port: String, user: String, pass: String, method: String) {
        // Brackets are stripped, so "[::1]" becomes "::1" and passes the colon check below as a
        // literal address.
        var hostname = host.lowercase().trim().replace("[", "").replace("]", "")
        if (hostname.isEmpty() || port.isEmpty()) {
            showDialogToast("Please fill all required fields!")
            return
        }
        val portInt = port.toIntOrNull()
        // These checks run before any background work. For example, "0" and "70000" are rejected,
        // while "8080" passes.
        if (portInt == null || portInt !in 1..65535) {
            showDialogToast("Invalid port!")
            return
        }
        // With method "none", type 3 may have an empty password.
        if (proxyType == 3 && pass.isEmpty() && method != "none") {
            showDialogToast("Shadowsocks requires a password!")
            return
        }
        // Captured before launching, so the save replaces the entry that was open when confirm was
        // pressed.
        val editUuid = editItem?.uuid
        viewModelScope.launch(Dispatchers.IO) {
            val isIp = Patterns.IP_ADDRESS.matcher(hostname).matches() || hostname.contains(":")
            val finalHost = if (isIp) {
                hostname
            } else {
                try {
                    val address = InetAddress.getAllByName(hostname)
                        .firstOrNull { it is Inet4Address }
                    // A domain with only IPv6 records is refused here, since only an IPv4 result
                    // is kept.
                    address?.hostAddress ?: run {
                        withContext(Dispatchers.Main) { showDialogToast("Cannot resolve domain to IPv4!") }
                        return@launch
                    }
                } catch (_: Exception) {
                    withContext(Dispatchers.Main) { showDialogToast("Invalid domain or network error!") }
                    return@launch
                }
            }
            // From here the name is upper case while the address stays lower case. For example,
            // example.org becomes EXAMPLE.ORG.
            hostname = hostname.uppercase()
            val address = finalHost.lowercase()
            val ipv4: String
            val ipv6: String
            // IPv6 addresses get a bracketed host name
            if (address.contains(":")) {
                hostname = "[$hostname]"
                ipv6 = address
                ipv4 = ""
            } else {
                ipv4 = address
                ipv6 = ""
            }
            // Fields are joined with "|", the separator prepareForEdit splits on to recover the
            // type.
            val proxyPref = when(proxyType) {
                1 -> "[HT]|$user|$pass"
                2 -> "[S5]|$user|$pass"
                3 -> "[SS]|$method|$pass"
                else -> ""
            }
            // A new server id is generated on every save, edits included.
            val server = ListServersData(
                Utils.generateUUID(),
                "__",
                "Custom",
                proxyPref,
                "Custom",
                "",
                address,
                "",
                hostname,
                ipv4,
                ipv6,
                "999",
                "Custom",
                "0",
                "0",
                true,
                port,
                "SE",
                false,
                ""
            )
            // The entry uuid is new as well, so an edited entry gets a fresh uuid and has no
            // latencyMap result.
            val newValue = ScreenHistoryData(
                server = server,
                time = System.currentTimeMillis(),
                uuid = Utils.generateUUID(),
            )
            // Storage is reread rather than using listDefault. The new entry goes first; an edited
            // entry is removed, so the new one replaces it.
            val s = Utils.loadPrefs(context, "DATA-CUSTOM", "[]")
            val type = object : TypeToken<MutableList<ScreenHistoryData>>() {}.type
            val list = try {
                Gson().fromJson<MutableList<ScreenHistoryData>>(s, type) ?: mutableListOf()
            } catch (_: Exception) {
                mutableListOf()
            }
            // Drops the entry being edited, matched by the uuid captured before launch.
            list.removeAll { it.uuid == editUuid }
            list.add(0, newValue)
            val newListJson = Gson().toJson(list)
            Utils.savePrefs(context, "DATA-CUSTOM", newListJson)
            withContext(Dispatchers.Main) {
                // On the main thread the dialog closes and the list is reread from storage. It is
                // then refiltered with the current search, so the view matches what was saved.
                proxyType = 0
                showDialogAdd = false
                listDefault = loadListCustom(context)
                performSearch()
            }
        }
    }
}
