/*
 * Renders each server entry string as a list row. The field layout is shifted one place to the
 * right compared with the other adapters: field 0 holds the latency, and remark, info, location
 * and the IP tag move to fields 4, 5, 2 and 7. Field 0 drives both the latency text and the row
 * colours. Any missing or malformed field ends the filling silently.
 */
package com.sydetia.socks5

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import java.util.Locale

class ListAdapterS3(
    private val activity: Activity,
    private val input: List<String>
) : ArrayAdapter<String>(activity, R.layout.listview_servers, input) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = activity.layoutInflater
        val rowView = inflater.inflate(R.layout.listview_servers, null, true)
        val flags = rowView.findViewById<ImageView>(R.id.flags)
        val remark = rowView.findViewById<TextView>(R.id.remark)
        val info = rowView.findViewById<TextView>(R.id.info)
        val geolocation = rowView.findViewById<TextView>(R.id.geolocation)
        val latency = rowView.findViewById<TextView>(R.id.latency)
        try {
            // Each server entry is a single line of '•'-separated fields, latency first
            val params = input[position].replace("\r", "", false).replace("\n", "", false).split("•")
            // Field 5 carries the country text here, so "FR Paris" loads the flag for "FR".
            if (params[5].length > 2)
                Picasso.get().load(Utils.getFlags(activity, params[5].substring(0,2))).into(flags)
            remark.text = params[4]
            info.text = "${params[5]} ${params[6]}"
            // The location comes from field 2 because field 0 is taken by latency.
            geolocation.text = params[2]
            if (remark.text.toString()
                           .lowercase(Locale.ROOT).contains("sydetia"))
                // Field 7 is read only when the remark contains "sydetia", ignoring case.
                if (params[7] == "IPv6")
                    // For field 2 "★VIP★ Rome→Milan" with field 7 "IPv6", the location reads
                    // "[IPv6/IPv4] Rome".
                    geolocation.text = "[IPv6/IPv4] ${params[2].split("→")[0].replace("★VIP★ ", "")}"
                else
                    geolocation.text = "[IPv4] ${params[2].split("→")[0].replace("★VIP★ ", "")}"
            // Field 0 is shown unchanged as the latency text.
            latency.text = params[0]
            // The colour comes from the first three characters of field 0 as an integer, for
            // example "087 ms" gives 87. Fewer than three characters or non-digits throw and skip
            // both colour calls.
            remark.setTextColor(Color.parseColor(Utils.htmlColor(params[0].substring(0, 3).toInt())))
            latency.setTextColor(Color.parseColor(Utils.htmlColor(params[0].substring(0, 3).toInt())))
        } catch (ignored: Exception) {}
        return rowView
    }
}
