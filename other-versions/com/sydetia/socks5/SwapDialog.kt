/*
 * Shows a maintenance notice that names another app and offers to open that app's Play Store page,
 * and the user cannot dismiss it by tapping outside. The name fills in the message text and the id
 * goes into the store query. The dialog is styled after it is shown, following the same steps as
 * the other dialogs.
 */
package com.sydetia.socks5

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.net.toUri

fun showSwapDialog(activity: DashboardActivity, name: String, id:String) {
    val alertDialog = AlertDialog.Builder(activity)
    alertDialog.setMessage("This app is under maintenance to upgrade and improve some features. " +
            "You can temporarily use our other app \"${name}\", we will get the current app back up and running as soon as possible, " +
            "don't worry. Sorry for the inconvenience, would you like to get the recommended app?")
        .setCancelable(false)
        .setPositiveButton("→ Swap") { dialog, _ ->
            dialog.cancel()
            // The id is appended to the store details query without encoding, so the intent opens
            // the page of whatever package that string names.
            activity.startActivity(Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=${id}".toUri()))
        }
        .setNegativeButton("Cancel") { dialog, _ ->
            dialog.cancel()
        }
    val alert = alertDialog.create()
    alert.setTitle("Message")
    // Button colours are set after show, because an AlertDialog's buttons exist only once it has
    // been shown.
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
