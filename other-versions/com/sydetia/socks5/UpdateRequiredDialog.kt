/*
 * Shows an update notice that the user cannot dismiss by tapping outside it. Its single button
 * closes the notice and opens the store page for this app's own package name. checkVpnStatus calls
 * it after stopping and unbinding the VPN service.
 */
package com.sydetia.socks5

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.net.toUri

fun showUpdateRequiredDialog(activity: DashboardActivity) {
    val alertDialog = AlertDialog.Builder(activity)
    alertDialog.setMessage("Please update to the latest version to be able to connect to VPN. Try closing/reopening Google Play or using Google Play's check update feature to check for new versions and upgrades.")
        .setCancelable(false)
        .setPositiveButton("Close") { dialog, _ ->
            dialog.cancel()
            // The package name comes from the application context, so the page opened is the one
            // for the running app, whatever the button label says.
            activity.startActivity(Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=${activity.applicationContext.packageName}".toUri()))
        }
    val alert = alertDialog.create()
    alert.setTitle("Message")
    alert.show()
    alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
    val positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE)
    positiveButton.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent))
    val negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
    negativeButton.setTextColor(ContextCompat.getColor(activity, R.color.colorMaster5))
    val neutralButton = alert.getButton(DialogInterface.BUTTON_NEUTRAL)
    neutralButton.setTextColor(ContextCompat.getColor(activity, R.color.colorMaster15))

    @Suppress("DEPRECATION")
    val alertTextView = alert.findViewById<TextView>(android.R.id.message)
}
