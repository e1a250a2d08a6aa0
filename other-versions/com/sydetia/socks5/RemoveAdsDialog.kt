/*
 * Builds and shows a dialog offering ad removal, which the user cannot dismiss by tapping outside
 * it. It then styles the dialog's window background and button colours. The positive button closes
 * the dialog and calls removeAds on the activity, and the negative button only closes it.
 */
package com.sydetia.socks5

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

fun showRemoveAdsDialog(activity: DashboardActivity) {
    val alertDialog = AlertDialog.Builder(activity)
    alertDialog.setMessage("We're sorry, you're not covered by our ad-free VPN usage policy. " +
            "To use our VPN apps, you need to purchase an ad removal package to be able to use the VPN." +
            " Please ignore this inconvenience.")
        .setCancelable(false)
        .setPositiveButton("→ Remove ads") { dialog, _ ->
            dialog.cancel()
            activity.removeAds()
        }
        .setNegativeButton("Cancel") { dialog, _ ->
            dialog.cancel()
        }
    val alert = alertDialog.create()
    alert.setTitle("Message")
    alert.show()
    // Styling happens after show because an AlertDialog builds its window content and buttons only
    // when it is shown, so getButton is read after that point.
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
