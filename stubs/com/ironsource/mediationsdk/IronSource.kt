// Stand-in for ironSource's SDK entry point (com.ironsource.mediationsdk.IronSource).
package com.ironsource.mediationsdk

import android.content.Context

object IronSource {
    /** There is no advertising id here. */
    fun getAdvertiserId(context: Context) = ""
}
