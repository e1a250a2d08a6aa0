/*
 * Shows a short toast, through the application context, saying the network connection is unstable.
 */
package com.sydetia.socks5

import android.widget.Toast

fun showNetworkUnstableToast(activity: DashboardActivity) {
    Toast.makeText(
        activity.applicationContext,
        "Network connection is not stable!",
        Toast.LENGTH_SHORT
    ).show()
}
