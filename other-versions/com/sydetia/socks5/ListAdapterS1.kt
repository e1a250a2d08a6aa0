/*
 * Renders each server entry string as a list row. It inflates the row layout and splits the entry
 * into fields. It then loads a flag image through Picasso and fills the remark, info, location and
 * latency views from fixed field positions.
 */
package com.sydetia.socks5

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import java.util.Locale

/**
 * The same list is handed to ArrayAdapter, so the row count is the number of entries in input.
 */
class ListAdapterS1(
    private val activity: Activity,
    private val input: List<String>
) : ArrayAdapter<String>(activity, R.layout.listview_servers, input) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = activity.layoutInflater
        // Each call inflates a new row instead of reusing convertView.
        val rowView = inflater.inflate(R.layout.listview_servers, null, true)
        val flags = rowView.findViewById<ImageView>(R.id.flags)
        val remark = rowView.findViewById<TextView>(R.id.remark)
        val info = rowView.findViewById<TextView>(R.id.info)
        val geolocation = rowView.findViewById<TextView>(R.id.geolocation)
        val latency = rowView.findViewById<TextView>(R.id.latency)
        // Each server entry is a single line of '•'-separated fields
        val params = input[position].replace("\r", "", false).replace("\n", "", false).split("•")
        // An entry with too few fields throws at the first out-of-range index, and the catch
        // returns the row filled only up to that point.
        try {
            // Only the first two characters of field 4 go to Utils.getFlags, so a field 4 of "JP
            // Tokyo" asks for "JP"; a value of two characters or fewer loads no flag.
            if (params[4].length > 2)
                Picasso.get().load(Utils.getFlags(activity, params[4].substring(0,2))).into(flags)
            remark.text = params[3]
            info.text = "${params[4]} ${params[5]}"
            geolocation.text = params[1]
            if (remark.text.toString()
                           .lowercase(Locale.ROOT).contains("sydetia"))
                // Example: field 1 "★VIP★ Tokyo→Osaka" with field 6 "IPv6" gives "[IPv6/IPv4]
                // Tokyo", the text before the first "→" with the VIP prefix removed.
                if (params[6] == "IPv6")
                    geolocation.text = "[IPv6/IPv4] ${params[1].split("→")[0].replace("★VIP★ ", "")}"
                else
                    geolocation.text = "[IPv4] ${params[1].split("→")[0].replace("★VIP★ ", "")}"
            // No latency value is read from the entry here, so every row shows the same
            // placeholder.
            latency.text = "... ms"
        } catch (ignored: Exception) {}
        return rowView
    }
}
