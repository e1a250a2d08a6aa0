/*
 * Shows the activity's ad manager interstitial, and does nothing while mAdManagerInterstitialAd is
 * null.
 */
package com.sydetia.socks5

class ServersAdsShow(
    private val activity: ServersActivity
) {
    fun run() =
        activity.mAdManagerInterstitialAd?.let {
            it.show(activity)
        }
}
