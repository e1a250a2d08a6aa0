/*
 * Lists the SOCKS5 profiles stored as JSON in the PROFILES preference, pings each one in the
 * background, and lets the user select, edit, rename, look up, refresh or delete a profile. load()
 * is the hub. It parses the JSON into '•'-joined rows, shows them at once, then swaps in rows that
 * carry a latency once every ping has finished. Every dialog that changes PROFILES writes it back
 * and calls load() again, so the screen follows the stored data. The two synchronized lists filled
 * by the pings back the menu's search, latency sort, shuffle and alphabetical sorts. The item
 * click parses either row shape back into fields, and Select writes the CUSTOM* keys and
 * SELECT-SERVER before bringing ActivityMain forward.
 */
package com.sydetia.socks5

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_SHORT

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.sydetia.socks5.ui.ext.ListServersData

import java.net.Inet4Address
import java.util.Collections
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Runs on the main thread except for the ping coroutine, which hands every adapter change back
 * through withContext(Dispatchers.Main).
 */
class CustomActivity : AppCompatActivity() {
    
    /**
     * The up arrow enabled here reaches onBackPressed through onSupportNavigateUp; this first load
     * is followed by others from the menu, the dialogs and onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarCustom))
        findViewById<Toolbar>(R.id.toolbarCustom).setTitleTextColor(ContextCompat.getColor(this, R.color.ic_launcher_background))
        // Replaced by Profiles (N) as soon as load counts the stored objects.
        supportActionBar?.title = "Profiles"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        load()
    }
    
    /**
     * Holds rows with "•N ms" appended. Filled by background pings (from several threads, hence
     * synchronized) and read by search, sort and shuffle.
     */
    private var profiles = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Holds the same rows with "N ms•" prepended, so sorting orders them by the latency number.
     */
    private var latency = Collections.synchronizedList(mutableListOf<String>())
    /** The background pings of the latest load. */
    private var pings: Job? = null
    
    /**
     * Rebuilds the list from PROFILES, one row per stored object, with fields joined by '•' in the
     * order id, remark, address, port, user, pass, geoip, endpoint. The plain rows are shown at
     * once through ListAdapterCustomTemp, then a coroutine pings every row and replaces that
     * adapter with ListAdapterCustom over the rows that carry latency. It touches views directly,
     * so callers run it on the main thread.
     */
    private fun load() {
        
        // A missing PROFILES value, malformed JSON or a stored object lacking one of the eight
        // fields throws before the coroutine starts and ends at the failure toast; the previous
        // pings are already cancelled by then and the old adapter stays on screen.
        try {
            
            // Each load cancels the previous load's pings and starts on new lists, which the
            // locals below hold for this load's pings. A reload then neither appends duplicates to
            // the previous results nor gets rows from pings of the previous load still waiting.
            pings?.cancel()
            profiles = Collections.synchronizedList(mutableListOf())
            latency = Collections.synchronizedList(mutableListOf())
            val profiles = profiles
            val latency = latency
            // Holds the plain rows without latency; the pings and the fallback branch read it,
            // while the field lists collect the results.
            val list = mutableListOf<String>()
            
            // One editor per load, captured by every dialog callback below, so each later write
            // from this list goes through it and is committed with apply.
            val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val editor: SharedPreferences.Editor = prefs.edit()
            
            val listView: ListView = findViewById(R.id.listView)
            
            // An absent PROFILES value reads as the empty string, which JSONObject rejects, so
            // loading ends at the failure toast; the wipe action stores {} instead, which parses
            // to zero rows.
            val json = JSONObject(prefs.getString("PROFILES", "").toString())
            
            val keys = json.keys()
            
            while(keys.hasNext()) {
                val key = keys.next() // json key == json object id
                // Each top-level value must be an object with all eight string fields;
                // getJSONObject or getString throws otherwise, and that aborts the whole load
                // rather than skipping the entry.
                val jsonObject = json.getJSONObject(key)
                // Every reader splits this row on '•' after removing CR and LF, so the field
                // indexes hold only while no field contains '•'.
                list.add(
                
                    jsonObject.getString("id") + "•" +
                    jsonObject.getString("remark") + "•" +
                    jsonObject.getString("address") + "•" +
                    jsonObject.getString("port") + "•" +
                    jsonObject.getString("user") + "•" +
                    jsonObject.getString("pass") + "•" +
                    jsonObject.getString("geoip") + "•" +
                    jsonObject.getString("endpoint")
                
                )
            }
            
            // Counts the stored objects, including any that later fail to ping.
            supportActionBar?.title = "Profiles (${list.size})"
            // Sorting then reversing gives descending string order over the whole row, which
            // starts with the id; ids compare as text, so ids 2, 9 and 10 appear as 9, 2, 10.
            Collections.sort(list)
            Collections.reverse(list)
            
            // Set as the adapter at the end of load and kept until the coroutine posts its result.
            val temp = ListAdapterCustomTemp(this, list)
            
            // Runs on the IO pool and is kept in pings so the next load can cancel it. Its
            // main-thread part cannot run until this load returns, since load itself occupies the
            // main thread, so the temporary adapter set at its end is replaced afterwards rather
            // than overwriting the result.
            pings = lifecycleScope.launch(Dispatchers.IO) {
                
                // Each row gets its own child async inside this outer async; the outer job
                // completes only when all children have, which is what the join below waits for.
                var job = async {
                    
                    for(item in list) {
                        
                        // Pings of different rows run at the same time and finish in any order, so
                        // the target lists must be synchronized and their order comes only from
                        // the sort on the main thread.
                        async {
                            
                            try {
                                
                                // Empty rows add nothing to either list.
                                if (item != "") {
                                    
                                    // Example: 3•Home•proxy.host•1080•u•p•SE• splits into eight
                                    // parts with an empty endpoint at index 7, so the address at
                                    // index 2 is resolved and pinged on port 1080.
                                    val lst: List<String> = item.replace("\r", "").replace("\n", "").split("•")
                                    
                                    // A stored endpoint is pinged as it stands and skips the
                                    // address lookup.
                                    val endpoint = lst[7]
                                    var h = endpoint
                                    var p = lst[3]
                                    
                                    if(h == "") {
                                        // A blocking DNS lookup, acceptable here because this runs
                                        // on the IO pool; an unknown host throws and the row goes
                                        // to the catch with 999.
                                        h = Inet4Address.getByName(lst[2]).hostAddress
                                    }
                                    
                                    // The result is used as text in front of " ms", so the latency
                                    // sort needs it to parse as an integer.
                                    var pingCode = Utils.pingIPAddress(h, p)
                                    
                                    // Each pinged row appears in both lists, as 3•Home•…•42 ms in
                                    // profiles and 42 ms•3•Home•… in latency.
                                    profiles.add(item + "•" + pingCode + " ms")
                                    latency.add(pingCode + " ms" + "•" + item)
                                    
                                } else {
                                    
                                    // avoid empty line
                                    
                                }
                                
                            } catch (e: Exception) {
                                
                                // Any failure in this row's ping, including a row with fewer than
                                // eight parts, still lists it in both shapes, with 999 as its
                                // number.
                                profiles.add(item + "•" + "999" + " ms")
                                latency.add(("999" + " ms" + "•" + item))
                            }
                            
                        }
                    }
                }
                
                // Send requests and wait until they finish
                job.join()
                
                // Cancel the task once all pings are done
                job.cancel()
                
                // If showing the result fails, the catch appends one fallback row per plain row to
                // profiles and shows the list shuffled.
                try {
                    
                    // Sorting and the adapter swap both happen here because views may only be
                    // touched on the main thread.
                    withContext(Dispatchers.Main) {
                        
                        // The same descending string order as the plain rows, applied to profiles
                        // itself, so a later search or A-Z/Z-A sort starts from this order.
                        Collections.sort(profiles)
                        Collections.reverse(profiles)
                        
                        // This adapter is given the live list of this load, whereas the menu
                        // actions pass copies.
                        val new = ListAdapterCustom(this@CustomActivity, profiles)
                        listView.adapter = null
                        listView.adapter = new
                        
                    }
                        
                } catch (e: Exception) {
                    
                    for(item in list) {
                        
                        // Rows added here go to profiles only, not to latency.
                        profiles.add(item + "•" + " 999ms")
                        
                    }
                    
                    withContext(Dispatchers.Main) {
                        
                        Collections.shuffle(profiles)
                        
                        val new = ListAdapterCustom(this@CustomActivity, profiles)
                        listView.adapter = null
                        listView.adapter = new
                        
                    }
                        
                }
                
            }
            
            // Each load sets a new listener, replacing the previous one. Rows come in two shapes:
            // id first with the latency last (from profiles or the plain rows), or latency first
            // (from latency). The listener turns either shape into
            // id•remark•address•port•user•pass•geoip•endpoint•latency before it uses any index.
            listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    
                    try {
                    
                    val tempText: String = parent?.getItemAtPosition(position).toString()
                    var lst: List<String> = tempText.replace("\r", "").replace("\n", "").split("•")
                    
                    var s = ""
                    
                    // Plain rows have eight parts, so s stays empty; rows with a latency have
                    // nine.
                    if(lst.size > 8) {
                    
                        s = lst[8]
                        
                    }
                    
                    // Assumes the latency-first shape. For 42 ms•3•Home•host•1080•u•p•SE•ep, index
                    // 8 is the endpoint and index 0 the latency, so this yields
                    // 3•Home•host•1080•u•p•SE•ep•42 ms.
                    var profile = lst[1] + "•" + lst[2] + "•" + lst[3] + "•" + lst[4] + "•" + lst[5] + "•" + lst[6] + "•" + lst[7] + "•" + s + "•" + lst[0]
                    
                    // Only the latency-first shape has ms in its first part; elsewhere index 0 is
                    // the id. For 3•Home•host•1080•u•p•SE•ep•42 ms the parts are already in order
                    // and s holds 42 ms, so the row is rebuilt unchanged.
                    if(!lst[0].contains("ms")) {
                        
                        profile = lst[0] + "•" + lst[1] + "•" + lst[2] + "•" + lst[3] + "•" + lst[4] + "•" + lst[5] + "•" + lst[6] + "•" + lst[7] + "•" + s
                        
                    }
                    
                    // From here lst has the id-first shape for both inputs: 0 id, 1 remark, 2
                    // address, 3 port, 4 user, 5 pass, 7 endpoint.
                    lst = profile.replace("\r", "").replace("\n", "").split("•")
                    
                    val builder = AlertDialog.Builder(this@CustomActivity)
                    
                    // With setCancelable(false), only the three buttons close this dialog; back
                    // and a touch outside do not.
                    builder.setMessage("Do you want to select this profile for VPN connection in dashboard?\n\nHost → ${lst[2]}\nPort → ${lst[3]}\nEndpoint → ${lst[7]}").setCancelable(false)
                    
                    // Selecting requires a stored endpoint. A row with an empty endpoint, for
                    // example after Update IP address again, gets the reload toast and nothing is
                    // written.
                    builder.setPositiveButton("→ Select") {
                        
                        dialog, id ->
                        
                        if(lst[7] != "") {
                            
                            // The CUSTOM* keys, CUSTOM and SELECT-SERVER are queued on one editor
                            // and written together by the single apply below.
                            editor.putString("CUSTOMHOST", lst[2]) 
                            editor.putString("CUSTOMPORT", lst[3]) 
                            editor.putString("CUSTOMUSER", lst[4]) 
                            editor.putString("CUSTOMPASS", lst[5]) 
                        
                            editor.putString("CUSTOMEPNT", lst[7]) 
                            editor.putString("CUSTOM", "1")
                            // The dashboard connects to SELECT-SERVER: the profile as a Custom SOCKS5 entry.
                            editor.putString("SELECT-SERVER", Gson().toJson(ListServersData(lst[0], "__", "Custom", "[S5]|${lst[4]}|${lst[5]}", "Custom", "",
                                lst[7], "", lst[2].uppercase(), lst[7], "", "999", "Custom", "0", "0", true, lst[3], "SE", false, "")))
                            editor.apply()
                            
                            // REORDER_TO_FRONT brings an existing ActivityMain forward instead of
                            // stacking a new one; this activity is not finished.
                            val intent = Intent(this@CustomActivity, ActivityMain::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            startActivity(intent)
                            
                        } else {
                            
                            Toast.makeText(applicationContext, "Please reload profiles again!", LENGTH_SHORT).show()
                            
                        }
                        
                    }
                    
                    builder.setNegativeButton("Cancel") {
                        
                        dialog, id ->
                        
                        dialog.cancel()
                        
                    }
                    
                    // Modify opens a second, framework AlertDialog whose single-choice list maps
                    // positions 0 to 4 onto the five actions; -1 means nothing starts checked.
                    builder.setNeutralButton("Modify") {
                        
                        dialog, id ->
                        
                        val items = arrayOf("1. Edit profile", "2. Rename profile", "3. Geolocation this profile", "4. Update IP address again", "X. Delete this profile")
                        val builder = android.app.AlertDialog.Builder(this@CustomActivity)
                        builder.setTitle("Choose an action below:")
                        // Each tap handles one action, then dismisses the chooser at the end; an
                        // exception thrown while starting the follow-up is swallowed and leaves
                        // the chooser open.
                        builder.setSingleChoiceItems(items, -1) { dialog, which ->
                            
                            try {
                                
                                if(which == 0) { // Edit profile
                                    
                                    // Passes the id to EditGuiActivity through EDITID; the create
                                    // action stores an empty string under the same key.
                                    editor.putString("EDITID", lst[0])
                                    editor.apply()
                                    
                                    startActivity(Intent(this@CustomActivity, EditGuiActivity::class.java))
                                    
                                }
                                
                                if(which == 1) { // Rename profile
                                
                                    // The field starts empty, and the current remark is shown as
                                    // the dialog title instead.
                                    val edittext = EditText(this@CustomActivity)
                                    
                                    val alert = AlertDialog.Builder(this@CustomActivity)
                                        .setTitle(lst[1])
                                        .setMessage("Enter the name that you want to change below, above is the current remark:")
                                        .setView(edittext, 48, 0, 48, 0)
                                        .setPositiveButton("→ Change") { dialog, whichButton ->
                                            
                                            val name = edittext.text.toString()
                                            
                                            // An empty name changes nothing and the dialog simply
                                            // closes.
                                            if(name != "") {
                                                
                                                // PROFILES is read again rather than reused from
                                                // load, so changes made since then are kept; the
                                                // entry is found by id because the keys equal the
                                                // ids.
                                                val json = JSONObject(prefs.getString("PROFILES", "").toString())
                                                val jsonObject = json.getJSONObject(lst[0])
                                                jsonObject.put("remark", name)
                                                
                                                editor.putString("PROFILES", json.toString())
                                                editor.apply()
                                                
                                                // Reloading restarts the pings, so the list shows
                                                // the new remark with fresh latency.
                                                load()
                                                
                                            }
                                            
                                        }
                                        .setNegativeButton("Cancel", null)
                                        .setNeutralButton("Random") { dialog, whichButton ->
                                            
                                            val name = Utils.MD5(Utils.randomTimeCode())
                                            
                                            // The same write as Change, but the remark comes from
                                            // the Utils calls and the text field is ignored.
                                            val json = JSONObject(prefs.getString("PROFILES", "").toString())
                                            val jsonObject = json.getJSONObject(lst[0])
                                            jsonObject.put("remark", name)
                                            
                                            editor.putString("PROFILES", json.toString())
                                            editor.apply()
                                            
                                            load()
                                            
                                        }
                                        .create()
                                    
                                    // Background and button colours are set after show because the
                                    // buttons exist only then; the ?. calls skip any button the
                                    // dialog lacks.
                                    alert.show()
                                    alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                                    alert.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorAccent));
                                    alert.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster5));
                                    alert.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster15));
                                    val textMessage: TextView? = alert.findViewById(android.R.id.message)
                                    
                                }
                                
                                if(which == 2) { // Geolocation this profile
                                    
                                    // The chooser closes first so the browser opens over the
                                    // profile list.
                                    dialog.dismiss()
                                    
                                    // The lookup page is built from the stored address, not from
                                    // the resolved endpoint.
                                    val url = "https://vpn-lookup.example/ip/" + lst[2]
                                    
                                    val builder = CustomTabsIntent.Builder()
                                    builder.enableUrlBarHiding()
                                    builder.setToolbarColor(ContextCompat.getColor(this@CustomActivity, R.color.colorPrimaryDark))
                                    val customTabsIntent = builder.build()
                                    
                                    try {
                                        
                                        // Pinning the tab to one browser package makes launchUrl
                                        // throw when that package is missing. The catch then opens
                                        // the same page through a plain view intent.
                                        customTabsIntent.intent.setPackage("com.android.chrome")
                                        customTabsIntent.launchUrl(this@CustomActivity, Uri.parse(url))
                                        
                                    } catch (e: Exception) {
                                        
                                        Toast.makeText(applicationContext, "You should install Google Chrome!", LENGTH_SHORT).show()
                                        
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-lookup.example/ip/" + lst[2])))
                                        
                                    }
                                    
                                }
                                
                                if(which == 3) { // Update IP address again
                                
                                    // Asks for confirmation first, because the update changes
                                    // stored data.
                                    val builder = AlertDialog.Builder(this@CustomActivity)
                                    
                                    builder.setMessage("To speed up access, the application caches the server's IP address, but there are some services that use dynamic IP for the VPN server, which can affect the experience. Please use this feature to update IP.").setCancelable(false)
                                    
                                    builder.setPositiveButton("→ Update") {
                                        
                                        dialog, id ->
                                        
                                        val json = JSONObject(prefs.getString("PROFILES", "").toString())
                                        val jsonObject = json.getJSONObject(lst[0])
                                        // Clearing geoip and endpoint makes the next load resolve
                                        // the address again before pinging. It also makes Select
                                        // refuse this profile until an endpoint is stored again.
                                        jsonObject.put("geoip", "") 
                                        jsonObject.put("endpoint", "")
                                    
                                        editor.putString("PROFILES", json.toString())
                                        editor.apply()
                                        
                                        load()
                                        
                                    }
                                    
                                    builder.setNegativeButton("Cancel") {
                                        
                                        dialog, id ->
                                        
                                        dialog.cancel()
                                        
                                    }
                                    
                                    val alert = builder.create()
                                    alert.setTitle("Confirm")
                                    alert.show()
                                    alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                                    alert.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorAccent));
                                    alert.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster5));
                                    alert.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster15));
                                    val textMessage: TextView? = alert.findViewById(android.R.id.message)
                                    
                                }
                                
                                if(which == 4) { // Delete this profile
                                    
                                    val builder = AlertDialog.Builder(this@CustomActivity)
                                    
                                    builder.setMessage("Are you sure to delete this profile?").setCancelable(false)
                                    
                                    builder.setPositiveButton("→ Delete") {
                                        
                                        dialog, id ->
                                        
                                        try {
                                        
                                        val json = JSONObject(prefs.getString("PROFILES", "").toString())
                                        // Removing the key deletes the whole profile, and the
                                        // reload drops the row; JSONObject.remove returns null for
                                        // an absent key instead of throwing.
                                        json.remove(lst[0])
                                        
                                        editor.putString("PROFILES", json.toString())
                                        editor.apply()
                                        
                                        load()
                                        
                                        } catch (e: Exception) {
                                            
                                            Toast.makeText(applicationContext, "Delete profile failed!", LENGTH_SHORT).show()
                                        
                                        }
                                        
                                    }
                                    
                                    builder.setNegativeButton("Cancel") {
                                        
                                        dialog, id ->
                                        
                                        dialog.cancel()
                                        
                                    }
                                    
                                    val alert = builder.create()
                                    alert.setTitle("Confirm")
                                    alert.show()
                                    alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                                    alert.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorAccent));
                                    alert.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster5));
                                    alert.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster15));
                                    val textMessage: TextView? = alert.findViewById(android.R.id.message)
                                    
                                }
                                
                                // Reached after any of the five branches, closing the chooser
                                // while the follow-up dialog or activity takes over.
                                dialog.dismiss()
                                
                            } catch (e: Exception) {
                                
                            }
                            
                        }
                        
                        // The chooser's only button is labelled Cancel but occupies the positive
                        // slot.
                        builder.setPositiveButton("Cancel") { dialog, whichButton ->
                            dialog.cancel()
                        }
                        
                        var alert = builder.create()
                        
                        alert.show()
                        alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                        alert.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorAccent));
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster5));
                        alert.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster15));
                        val textMessage: TextView? = alert.findViewById(android.R.id.message)
                        
                    }
                    
                    // The title shows the id, which is index 0 after the rebuild above.
                    var alert = builder.create()
                    alert.setTitle("Profile ${lst[0]}")
                    alert.show()
                    alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                    alert.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorAccent));
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster5));
                    alert.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster15));
                    val textMessage: TextView? = alert.findViewById(android.R.id.message)
                    
                    } catch (e: Exception) {
                        
                    }
                    
                }
            })
        
            listView.adapter = null
            listView.adapter = temp 
            
        } catch (e: Exception) {
            
            Toast.makeText(applicationContext, "Failed to load profiles!", LENGTH_SHORT).show()
            
        }
        
    }
    
    /**
     * Sets up the search field in the toolbar menu; returning true shows the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        
        menuInflater.inflate(R.menu.custom, menu)

        val myActionMenuItem: MenuItem = menu.findItem(R.id.action_search)
        
        val searchView: SearchView = myActionMenuItem.getActionView() as SearchView
        
        // Lets the expanded search field take the full toolbar width instead of the default limit.
        searchView.maxWidth = Integer.MAX_VALUE
        
        // The hint goes through HtmlCompat so the font tag sets its colour.
        searchView.queryHint = HtmlCompat.fromHtml("<font color=#C0C0C0>Type search here...</font>",HtmlCompat.FROM_HTML_MODE_LEGACY)
        
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submission to the SearchView default; filtering already
                // happens as each character is typed.
                return false
            }

            // Every change rebuilds the list from scratch. A row matches when its lowercased text
            // contains the lowercased query, so typing 1080 also finds every profile using that
            // port.
            override fun onQueryTextChange(newText: String?): Boolean {
                
                try {
           
                    val new = mutableListOf<String>()
           
                    // Only profiles is filtered, so latency order is lost once a query is typed.
                    // A copy is read, as pings may still be adding rows. The whole row is matched,
                    // including user, pass and the latency text. An empty query matches every row.
                    for (s: String in ArrayList(profiles)) {
               
                        val ss = s.lowercase(Locale.ROOT)
               
                        val query = newText.toString().lowercase(Locale.ROOT)
               
                        if (ss.contains(query)) {
                   
                            new.add(s)
               
                        }
           
                    }
           
                    // The matches are shown without being stored, so sort and shuffle still act on
                    // the full profiles list.
                    val adapter: ListAdapterCustom = ListAdapterCustom(this@CustomActivity, new)
           
                    val listView: ListView = findViewById(R.id.listView)
           
                    listView.adapter = null
                    listView.adapter = adapter
        
                } catch (e: Exception) {
        
                    // On failure a message appears and the previous list stays on screen.
                    val builder = AlertDialog.Builder(this@CustomActivity)
        
                    builder.setMessage("An unexpected error occurred, please try reload this panel!").setCancelable(false)
        
                    builder.setPositiveButton("Close") {
                        dialog, id ->
                        dialog.cancel()
                    }
        
                    val alert = builder.create()
                    alert.setTitle("Message")
                    alert.show()
                    alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                    alert.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorAccent));
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster5));
                    alert.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster15));
                    val textMessage: TextView? = alert.findViewById(android.R.id.message)
        
                }
        
                return true
        
            }
    
        })
        
        return true
        
    }
    
    /**
     * Each list action reorders one shared list in place and shows a copy of it, so a later search
     * or sort starts from that order; every handled item returns true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        
        return when (item.itemId) {
            
            R.id.action_latency -> {
                
                // With rows 120 ms•…, 42 ms•… and 999 ms•…, the numeric key orders them 42, 120,
                // 999, where plain string order would give 120, 42, 999. A prefix that does not
                // parse as an integer makes toInt throw, and the empty catch leaves the current
                // list on screen.
                try {
                    
                    // Sorts latency rows by the latency number at their start, then by the row.
                    Collections.sort(latency, compareBy<String>({ it.substringBefore(" ms").toInt() }, { it }))
                    
                    // The adapters get copies, as pings may still be adding rows.
                    val new = ListAdapterCustom(this, ArrayList(latency))
                    
                    val listView: ListView = findViewById(R.id.listView)
                    
                    listView.adapter = null
                    listView.adapter = new
                    
                } catch (e: Exception) {
                    
                }
                
                true
                
            }
            R.id.action_reload -> {
                
                // Re-reads PROFILES and restarts every ping.
                load()
                
                true
                
            }
            R.id.action_shuffe -> {
                
                try {
                    
                    // Shuffles profiles in place, so a later search lists its matches in this
                    // shuffled order.
                    Collections.shuffle(profiles)
                    
                    val new = ListAdapterCustom(this, ArrayList(profiles))
                    
                    val listView: ListView = findViewById(R.id.listView)
                    
                    listView.adapter = null
                    listView.adapter = new
                    
                } catch (e: Exception) {
                    
                }
                
                true
                
            }
            R.id.action_sortaz -> {
                
                try {
                    
                    // Plain string order over the whole row, whose first part is the id, so id 10
                    // comes before id 2.
                    Collections.sort(profiles)
                    
                    val new = ListAdapterCustom(this, ArrayList(profiles))
                    
                    val listView: ListView = findViewById(R.id.listView)
                    
                    listView.adapter = null
                    listView.adapter = new
                    
                } catch (e: Exception) {
                    
                }
                
                true
                
            }
            R.id.action_sortza -> {
                
                try {
                    
                    // Sorting then reversing gives the descending order that load also produces.
                    Collections.sort(profiles)
                    Collections.reverse(profiles)
                    
                    val new = ListAdapterCustom(this, ArrayList(profiles))
                    
                    val listView: ListView = findViewById(R.id.listView)
                    
                    listView.adapter = null
                    listView.adapter = new
                    
                } catch (e: Exception) {
                    
                }
                
                true
                
            }
            R.id.action_create -> {
                
                val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                val editor: SharedPreferences.Editor = prefs.edit()
                
                editor.putString("EDITID", "")
                editor.apply()
                    
                // EDITID is empty here, whereas Edit profile stores the chosen id.
                startActivity(Intent(this, EditGuiActivity::class.java))
                
                true
                
            }
            R.id.action_clear -> {
                
                // Clearing takes two confirmations; on both dialogs Cancel sits in the positive
                // slot and the action in the neutral slot.
                val builder = AlertDialog.Builder(this@CustomActivity)
                
                builder.setMessage("Do you want to clear all profiles?").setCancelable(false)
                
                builder.setPositiveButton("Cancel") {
                    
                    dialog, id ->
                    
                    dialog.cancel()
                    
                }
                
                builder.setNeutralButton("Clear profiles") {
                    
                    dialog, id ->
                    
                    val builder = AlertDialog.Builder(this@CustomActivity)
                
                builder.setMessage("Are you sure?").setCancelable(false)
                
                builder.setPositiveButton("Cancel") {
                    
                    dialog, id ->
                    
                    dialog.cancel()
                    
                }
                
                builder.setNeutralButton("Wipe now") {
                    
                    dialog, id ->
                    
                    val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    val editor: SharedPreferences.Editor = prefs.edit()
                    // Stores an empty JSON object rather than removing the key, so the following
                    // load parses zero rows and shows Profiles (0) instead of the failure toast.
                    editor.putString("PROFILES", "{}") 
                    editor.apply()
                    
                    load()
                    
                }
                
                val alert = builder.create()
                alert.setTitle("Confirm")
                alert.show()
                alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                alert.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorAccent));
                alert.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster5));
                alert.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster15));
                val textMessage: TextView? = alert.findViewById(android.R.id.message)
                
                }
                
                // This first dialog is shown right away; its neutral button opens the second one.
                val alert = builder.create()
                alert.setTitle("Warning")
                alert.show()
                alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                alert.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorAccent));
                alert.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster5));
                alert.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster15));
                val textMessage: TextView? = alert.findViewById(android.R.id.message)
                
                true
                
            }
            else -> super.onOptionsItemSelected(item)
            
        }
        
    }
    
    override fun onSupportNavigateUp(): Boolean {
    
        // Up behaves like back, which goes to ActivityMain.
        onBackPressed()
        
        return true
        
    }
    
    /**
     * Does not call super, so back never finishes this activity; it brings ActivityMain forward
     * and leaves this one in the task to return to.
     */
    override fun onBackPressed() {
    
        val intent = Intent(this, ActivityMain::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(intent)
        
    }
    
    /**
     * Fades in on every return, but reloads only when edited is 1; resetting it to 0 first means a
     * single set flag causes one reload, not one per resume.
     */
    override fun onResume() {
    
        super.onResume()
        
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        
        if(edited == 1) {
                
            edited = 0
                
            load()
                
        }
        
    }

}
