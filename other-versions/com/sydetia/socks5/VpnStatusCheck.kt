/*
 * Reports device and install details to a backend in one encrypted query and turns the plain-text
 * reply into local state. Ad settings from the reply go into SharedPreferences through editor and
 * into top-level variables. UPDATE, SWAP and LIMIT replies set vpnstatus to 2, stop the bound
 * service, unbind it and show a dialog on the main thread. Each reaction sits in its own try, so a
 * failure ends the check quietly instead of crashing.
 */
package com.sydetia.socks5

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.ironsource.mediationsdk.IronSource
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends the device details to the server and reacts to its answer:
 * ads settings, forced update, app swap or the ad-free usage limit.
 */
suspend fun checkVpnStatus(activity: DashboardActivity, editor: SharedPreferences.Editor, prefs: SharedPreferences, ) {
    val appContext = activity.applicationContext
    val appID = appContext.packageName
    // The SDK name is found by reflection over Build.VERSION_CODES, taking the field whose int
    // equals SDK_INT; for example, 33 gives TIRAMISU. If no field matches, the string ends in
    // null.
    val manufacturer = android.os.Build.MANUFACTURER+" "+android.os.Build.MODEL+" "+android.os.Build.VERSION.RELEASE+" "+android.os.Build.VERSION_CODES::class.java.fields.firstOrNull { it.getInt(null) == android.os.Build.VERSION.SDK_INT }?.name
    val randomvalue = IronSource.getAdvertiserId(appContext)
    var androidid = Utils.MD5(randomvalue)
    // An advertiser id shorter than 36 characters is replaced by the hash of the stored UUID
    // preference.
    if( randomvalue=="" ||  randomvalue=="" || randomvalue.length < 36 ) {
        androidid = Utils.MD5(""+PreferenceManager.getDefaultSharedPreferences(appContext).getString("UUID", ""))
        PreferenceManager.getDefaultSharedPreferences(appContext).getString("UUID", "").toString()
    }

    val message = "versioncode="+activity.applicationContext.getString(R.string.version) +"&packagename="+appID+"&mobilename="+manufacturer+"&androidid="+androidid+"&note=VPNCHECK"
    val string = Utils.encrypt(message, "").replace("+", "")
    try {
        // readText makes a blocking request. A network error throws and lands in the outer catch,
        // so the check ends with no change of state.
        val txthtml = URL("https://vpn-backend.example/repository/vpnrequestmobile.php?message=" + string).readText(
            Charsets.UTF_8)
        // Processing continues after this dialog, so the later branches still run against the same
        // reply.
        if (txthtml == "INVALID"){
            withContext(Dispatchers.Main) {
                showratetimedialog(activity,editor)
            }
        }
        try {
        if (txthtml.contains("")) {
            try {
                val list = txthtml.split(*charArrayOf())
                // All five strings are stored and applied before any Int parsing. A non-numeric
                // field therefore leaves prefs updated and only the variables before it set. A
                // reply with fewer than five fields throws before apply runs.
                editor.putString("DISABLEADS", list[0])
                editor.putString("DISABLEGAMADS", list[1])
                editor.putString("DISABLEGAMNATIVEADS", list[2])
                editor.putString("DISABLEADMOBNATIVEADS", list[3])
                editor.putString("ADSRATIO", list[4])
                editor.apply()
                disabledads = list[0].toInt()
                disabledgamads = list[1].toInt()
                disabledgamnativeads = list[2].toInt()
                disabledadmobnativeads = list[3].toInt()
                adsratio = list[4].toInt()
            }
            catch (e: Exception){
            }
        }
        }
        catch (e: Exception){
            return
        }
        try {
            if (txthtml == "UPDATE") {
                vpnstatus = 2

                // The !! throws when no binder is held, and unbinding throws when the service is
                // not bound. Separate catches let the dialog still appear.
                try {
                    activity.mBinder!!.stop()
                } catch (e: Exception) {
                }

                try {
                    appContext.unbindService(activity.mConnection)
                } catch (e: Exception) {
                }
                withContext(Dispatchers.Main) {
                    showUpdateRequiredDialog(activity)
                }
            }
        }
        catch (e: Exception){
            return
        }
        try{
        if (txthtml.contains("SWAP")){
            vpnstatus = 2

            // The reply is read as pipe-separated parts, with the name at index 1 and the id at
            // index 2. Fewer parts throw, and the catch returns before LIMIT is checked.
            val newappname = txthtml.split("|")[1]
            val newappid = txthtml.split("|")[2]

            try{
                activity.mBinder!!.stop()
            }
            catch (e: Exception){
            }

            try{
                appContext.unbindService(activity.mConnection)
            }
            catch (e: Exception){
            }

            withContext(Dispatchers.Main){
                showSwapDialog(activity,newappname,newappid)
            }
        }
        }
        catch (e: Exception){
            return
        }
        try {
            // A stored ZEROADS value of 1 exempts the user from the limit reaction.
            if (txthtml.contains("LIMIT") && prefs.getString("ZEROADS","").toString() != "1") {
                vpnstatus = 2

                try {
                    activity.mBinder!!.stop()
                } catch (e: Exception) {
                }

                try {
                    appContext.unbindService(activity.mConnection)
                } catch (e: Exception) {
                }
                withContext(Dispatchers.Main) {
                    showRemoveAdsDialog(activity)
                }
            }
        }
        catch (e: Exception){
        }
    }
    catch (e: Exception){
        // (just ignore it lol)
    }
}
