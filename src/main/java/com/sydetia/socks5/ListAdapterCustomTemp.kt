/*
 * Builds rows from the same "•"-separated entries as ListAdapterCustom, but shows only what is
 * stored: there is no field reordering, no network lookup and no latency.
 */
package com.sydetia.socks5

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso

class ListAdapterCustomTemp (
    private val context: Activity, private val input: List<String>
) : ArrayAdapter<String>(context, R.layout.listview_custom, input) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.listview_custom, null, true)
        val remark = rowView.findViewById<TextView>(R.id.remark)
        val info = rowView.findViewById<TextView>(R.id.info)
        val geolocation = rowView.findViewById<TextView>(R.id.geolocation)
        val flags = rowView.findViewById<ImageView>(R.id.flags)
        var textItem: List<String>
        try {
            // Fields are used in their given order, so an entry with a leading latency field shows
            // shifted values.
            textItem = input[position].replace("\r", "").replace("\n", "").split("•")
            remark.text = textItem[1]
            info.text = "${textItem[2]}:${textItem[3]}@${textItem[4]}"
            if (info.text == ":@") info.text = "N/A"
            geolocation.text = textItem[6]
            if (geolocation.text == "") geolocation.text = "N/A"
            // An empty field 6 shows "N/A" and loads no flag.
            if (textItem[6] != "") Picasso.get().load(Utils.getFlags(context, textItem[6].substring(0, 2))).into(flags)
        } catch (_: Exception) {}
        return rowView
    }
}
