/*
 * A TimerTask that counts down the activity's remaining time by one on each run, unless zeroads is
 * "1". The value is capped at 7200 and shown as hours, minutes and seconds on the main thread.
 * When the time is used up and timeconnect is 1, it clears that flag, stops the binder and unbinds
 * the service connection.
 */
package com.sydetia.socks5

import android.widget.TextView

import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TimeLeftTask(
    private val activity: DashboardActivity,
    private val textViewCredits: TextView
) : TimerTask() {

    override fun run() {
        try {
            if (activity.zeroads != "1") {
                if (activity.timeleft > 0) {
                    // The cap is applied after the decrement, so 9000 becomes 8999 and then 7200.
                    activity.timeleft--

                    if (activity.timeleft > 7200) {
                        activity.timeleft = 7200
                    }

                    GlobalScope.launch(Dispatchers.IO) {
                        withContext(Dispatchers.Main) {
                            // For example, 3725 seconds gives 1, 2 and 5, which formats as "1h 02m
                            // 05s".
                            val formattedTimeLeft = String.format(
                                "%dh %02dm %02ds",
                                activity.timeleft / 3600,
                                (activity.timeleft % 3600) / 60,
                                activity.timeleft % 60
                            )
                            textViewCredits.text = formattedTimeLeft
                        }
                    }
                } else if (activity.timeconnect == 1) {
                    // The flag is cleared first, so the stop and unbind happen only once until
                    // timeconnect is set to 1 again.
                    activity.timeconnect = 0
                    try {
                        // A failed stop is ignored, so the unbind below still runs.
                        activity.mBinder!!.stop()
                    } catch (_: Exception) {
                    }
                    activity.applicationContext.unbindService(activity.mConnection)
                }
            }
        } catch (_: Exception) {
        }
    }
}
