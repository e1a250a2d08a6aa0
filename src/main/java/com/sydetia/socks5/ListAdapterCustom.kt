/*
 * Builds each row of a profile list from a "•"-separated entry string, showing the remark, the
 * host details, a geolocation line with a flag, and a latency coloured by its value. When an entry
 * has no stored geolocation, getView starts a background coroutine that resolves the host and
 * queries a lookup service. The coroutine writes the result into the PROFILES JSON in shared
 * preferences and then fills the same row's views on the main thread.
 */
package com.sydetia.socks5

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.squareup.picasso.Picasso
import java.net.Inet4Address
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONTokener

class ListAdapterCustom(
    private val context: Activity, private val input: List<String>
) : ArrayAdapter<String>(context, R.layout.listview_custom, input) {
    /**
     * Entries need at least nine fields; with fewer, the index reads below throw and the outer
     * catch returns the row unfilled.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        // A new row is inflated on every call, and convertView is not reused.
        val rowView = layoutInflater.inflate(R.layout.listview_custom, null, true)
        val remark = rowView.findViewById<TextView>(R.id.remark)
        val info = rowView.findViewById<TextView>(R.id.info)
        val geolocation = rowView.findViewById<TextView>(R.id.geolocation)
        val flags = rowView.findViewById<ImageView>(R.id.flags)
        val latency = rowView.findViewById<TextView>(R.id.latency)
        lateinit var textItem: List<String>
        try {
            textItem = input[position].replace("\r", "").replace("\n", "").split("•")
            // An entry that starts with a latency field has it moved to the end
            var newInput = "${textItem[1]}•${textItem[2]}•${textItem[3]}•${textItem[4]}•${textItem[5]}•${textItem[6]}•${textItem[7]}•${textItem[8]}•${textItem[0]}"
            // For example, "12 ms•a•b•…" becomes "a•b•…•12 ms". Afterwards field 0 is the profile
            // key into PROFILES and field 8 is the latency, whichever order the entry came in.
            if (!textItem[0].contains("ms")) newInput = "${textItem[0]}•${textItem[1]}•${textItem[2]}•${textItem[3]}•${textItem[4]}•${textItem[5]}•${textItem[6]}•${textItem[7]}•${textItem[8]}"
            textItem = newInput.replace("\r", "").replace("\n", "").split("•")
            remark.text = textItem[1]
            // The row was just inflated, so this reads the layout's default text.
            if (geolocation.text == "") geolocation.text = "N/A"
            // A non-empty field 6 is a geolocation saved by an earlier lookup, so no network call
            // is made. Otherwise the lookup below runs each time this row is drawn with an empty
            // field 6.
            if (textItem[6] != "") {
                info.text = "${textItem[2]}:${textItem[3]}@${textItem[4]}"
                // With fields 2 to 4 all empty, the joined text is just ":@", which is shown as
                // "N/A".
                if (info.text == ":@") info.text = "N/A"
                geolocation.text = textItem[6]
            } else {
                GlobalScope.launch(Dispatchers.IO) {
                    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                    val editor = sharedPreferences.edit()
                    var parseData = JSONObject(sharedPreferences.getString("PROFILES", "").toString())
                    var countryCode = "__"
                    var asOrganization = "N/A"
                    var countryName = "N/A"
                    try {
                        // If resolving field 2 throws, this default address is kept and still
                        // looked up, since it is not empty.
                        var address = "255.255.255.255"
                        try {
                            address = Inet4Address.getByName(textItem[2]).hostAddress
                        } catch (_: Exception) {}
                        if (address != "") {
                            // The address is appended directly to the configured lookup prefix,
                            // and readText then blocks this IO thread until the response arrives.
                            val apiURL = URL(Utils.loadPrefs(context, "LOOKUP-URL", context.getString(R.string.lookup_url)) + address)
                            val jsonString = apiURL.readText()
                            val data = JSONTokener(jsonString).nextValue() as JSONObject
                            // getString throws on a missing key, which sends the whole lookup to
                            // the failure branch.
                            countryCode = data.getString("isoCodeCountry").lowercase()
                            asOrganization = data.getString("autonomousSystemOrganization").uppercase()
                            countryName = data.getString("nameCountry").lowercase()
                            // This is stored as e.g. "US → NAME (COUNTRY)". Its first two
                            // characters later pick the flag. PROFILES is read again under the
                            // lock just before the write, so the lookups of other rows finished
                            // meanwhile keep their results.
                            synchronized(sharedPreferences) {
                                parseData = JSONObject(sharedPreferences.getString("PROFILES", "").toString())
                                // getJSONObject throws if the profile key has been removed, which
                                // leads to the catch branch; that branch uses optJSONObject
                                // instead.
                                parseData.getJSONObject(textItem[0]).put("geoip", "${countryCode.uppercase()} → ${asOrganization.uppercase()} (${countryName.uppercase()})")
                                parseData.getJSONObject(textItem[0]).put("endpoint", address)
                                editor.putString("PROFILES", parseData.toString())
                                editor.apply()
                            }
                            // The captured views belong to this row, so the result appears only in
                            // the row that started the lookup.
                            withContext(Dispatchers.Main) {
                                info.text = "${textItem[2]}:${textItem[3]}@${textItem[4]}"
                                if (info.text == ":@") info.text = "N/A"
                                geolocation.text = "${countryCode.uppercase()} → ${asOrganization.uppercase()} (${countryName.uppercase()})"
                                if (countryCode != "") Picasso.get().load(Utils.getFlags(context, countryCode.substring(0, 2))).into(flags)
                            }
                        }
                    } catch (e: Exception) {
                        // Any failure in resolving, fetching or parsing records "N/A" with an
                        // empty endpoint, unless the profile was deleted meanwhile.
                        synchronized(sharedPreferences) {
                            parseData = JSONObject(sharedPreferences.getString("PROFILES", "").toString())
                            parseData.optJSONObject(textItem[0])?.put("geoip", "N/A")
                            parseData.optJSONObject(textItem[0])?.put("endpoint", "")
                            editor.putString("PROFILES", parseData.toString())
                            editor.apply()
                        }
                        withContext(Dispatchers.Main) { geolocation.text = "N/A" }
                    }
                }
            }
            // The first two characters of the stored text pick the flag. A shorter value throws in
            // substring, and the outer catch then skips the latency below.
            if (textItem[6] != "") Picasso.get().load(Utils.getFlags(context, textItem[6].substring(0, 2))).into(flags)
            if (textItem[8] != "") {
                latency.text = textItem[8]
                // The number before "ms" is read as milliseconds, so "45 ms" gives 45.
                remark.setTextColor(Color.parseColor(Utils.htmlColor(textItem[8].replace("ms", "").trim().toInt())))
                latency.setTextColor(Color.parseColor(Utils.htmlColor(textItem[8].replace("ms", "").trim().toInt())))
            }
        } catch (_: Exception) {}
        return rowView
    }
}
