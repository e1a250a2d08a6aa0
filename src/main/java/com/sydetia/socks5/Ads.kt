/*
 * Keeps at most one loaded ad per slot in state flows that the Compose screens observe, requests
 * the missing ones from AdMob and LevelPlay, and shows the full-screen ones. load fills each empty
 * slot of the networks flagged in admob and unity. A load callback either stores the ad and clears
 * the slot's loading flag, or clears the flag and logs through failed. The show functions take the
 * ad out of its slot before showing it and block that kind through its allow flag. They route
 * dismissal and reward through the shared closed and earned lambdas, which each later show call
 * replaces. On close, present reopens the kind, calls the caller's onDismiss and calls load again.
 */
package com.sydetia.socks5

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAdListener
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAdView
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayReward
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The loaded ads, AdMob ones and LevelPlay ones (the "Is" names), for the dialogs and the
 * dashboard. Each ad is shown once. While a full-screen ad of one kind is on screen that kind is
 * not offered (showRewarded, showRewardedInter, showInterA); when it closes, every empty slot is
 * requested again.
 */
object Ads {
    /**
     * The view is published here only once it has loaded. bannerBLoading is true from the request
     * until onAdLoaded or onAdFailedToLoad, so a load call made meanwhile does not start a second
     * banner request.
     */
    val bannerB = MutableStateFlow<AdView?>(null)
    val bannerBLoading = MutableStateFlow(false)
    val bannerIsB = MutableStateFlow<LevelPlayBannerAdView?>(null)
    val bannerIsBLoading = MutableStateFlow(false)
    /**
     * forNativeAd stores the ad here, while the AdListener's onAdLoaded clears nativeALoading
     * separately.
     */
    val nativeA = MutableStateFlow<NativeAd?>(null)
    val nativeALoading = MutableStateFlow(false)
    val nativeIs = MutableStateFlow<LevelPlayNativeAd?>(null)
    val nativeIsLoading = MutableStateFlow(false)
    /**
     * The full-screen slots have no loading flag. load requests one whenever its slot is null, so
     * the null check is their only guard.
     */
    val rewarded = MutableStateFlow<RewardedAd?>(null)
    val rewardedIs = MutableStateFlow<LevelPlayRewardedAd?>(null)
    /**
     * This is true while no rewarded ad is on screen. present sets it false, and its close lambda
     * sets it back.
     */
    val showRewarded = MutableStateFlow(true)
    val rewardedInter = MutableStateFlow<RewardedInterstitialAd?>(null)
    val showRewardedInter = MutableStateFlow(true)
    val interA = MutableStateFlow<InterstitialAd?>(null)
    val interIsA = MutableStateFlow<LevelPlayInterstitialAd?>(null)
    val showInterA = MutableStateFlow(true)
    // The networks that the loading allowed (canShowAdMob, canShowUnity); load requests only theirs.
    var admob = false
    var unity = false

    // What the full-screen ad on screen does when it closes and when it earns its reward.
    private var closed: (() -> Unit)? = null
    /**
     * Set by showRewarded and showRewardedInter before presenting. Both the AdMob reward lambda
     * and LevelPlay's onAdRewarded read this field when the reward arrives, so they run whichever
     * callback was set last.
     */
    private var earned: (() -> Unit)? = null
    /**
     * One callback object is attached to every AdMob full-screen ad on load. On dismissal it runs
     * whatever closed holds at that moment, which is the close lambda of the latest present call.
     */
    private val fullScreen = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() { closed?.invoke() }
    }

    /** The AdMob rewarded ad goes first. */
    fun showRewarded(activity: Activity, onDismiss: () -> Unit, onReward: () -> Unit) {
        // Set before present so the reward callback is in place before show can trigger it.
        earned = onReward
        // The lambda returns whether an ad was started. If rewarded is null but rewardedIs is
        // loaded, the LevelPlay ad is shown, its slot cleared and true returned. If both are null,
        // it returns false and present closes at once.
        present(activity, showRewarded, onDismiss) {
            val ad = rewarded.value
            val adIs = rewardedIs.value
            if (ad != null) {
                // The slot is emptied before show, so the same ad is never shown twice and the
                // load on close requests a replacement.
                rewarded.value = null
                ad.show(activity) { earned?.invoke() }
            } else if (adIs != null) {
                rewardedIs.value = null
                // LevelPlay's reward and close reach earned and closed through the listener that
                // load attached to this ad.
                adIs.showAd(activity)
            }
            ad != null || adIs != null
        }
    }

    /**
     * Only an AdMob ad exists for this kind. With none loaded, onDismiss runs at once and onReward
     * never does.
     */
    fun showRewardedInter(activity: Activity, onDismiss: () -> Unit, onReward: () -> Unit) {
        earned = onReward
        present(activity, showRewardedInter, onDismiss) {
            val ad = rewardedInter.value
            // Cleared without a check; a null slot simply stays null.
            rewardedInter.value = null
            ad?.show(activity) { earned?.invoke() }
            ad != null
        }
    }

    /** The AdMob interstitial goes first. */
    fun showInterA(activity: Activity, onDismiss: () -> Unit) = present(activity, showInterA, onDismiss) {
        // Same order as showRewarded: the AdMob ad before the LevelPlay one. There is no reward
        // here, and earned is left as it was.
        val ad = interA.value
        val adIs = interIsA.value
        if (ad != null) {
            interA.value = null
            ad.show(activity)
        } else if (adIs != null) {
            interIsA.value = null
            adIs.showAd(activity)
        }
        ad != null || adIs != null
    }

    /** show returns false when there was nothing to show; then the ad counts as closed at once. */
    private fun present(activity: Activity, allowed: MutableStateFlow<Boolean>, onDismiss: () -> Unit, show: () -> Boolean) {
        // Blocks this kind before show runs, so the flag is already false while the ad is on
        // screen.
        allowed.value = false
        // Reopens the kind, tells the caller, then refills every empty slot, including the one
        // just emptied.
        val close = {
            allowed.value = true
            onDismiss()
            load(activity)
        }
        // Stored before show so that a dismissal arriving from show already finds this lambda.
        closed = close
        // If show returned false, close runs synchronously. For example, with no interstitial
        // loaded, showInterA turns back to true, onDismiss runs and load requests new ads.
        if (!show()) close()
    }

    /**
     * loading is null for the full-screen slots, which have no flag. The slot stays null, so the
     * next load call requests it again.
     */
    private fun failed(loading: MutableStateFlow<Boolean>?, message: String) {
        loading?.value = false
        Log.d("Ads", message)
    }

    /** Requests every slot of an allowed network that holds no ad (and, for the banners and natives, is not loading). */
    fun load(context: Context) {
        // One request object serves every AdMob request in this call.
        val request = AdRequest.Builder().build()
        // Each block runs only when its network is allowed, its slot is empty and, for banners and
        // natives, no request is already pending.
        if (admob && bannerB.value == null && !bannerBLoading.value) {
            bannerBLoading.value = true
            val view = AdView(context)
            view.adUnitId = context.getString(R.string.ambanneradsb)
            view.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // Publishing only after a successful load means the screens never receive an
                    // empty banner view.
                    bannerB.value = view
                    bannerBLoading.value = false
                }
                override fun onAdFailedToLoad(error: LoadAdError) = failed(bannerBLoading, error.message)
            }
            view.loadAd(request)
        }
        // The LevelPlay banner follows the same flag pattern. Its ad unit comes from a string
        // resource.
        if (unity && bannerIsB.value == null && !bannerIsBLoading.value) {
            bannerIsBLoading.value = true
            val view = LevelPlayBannerAdView(context, context.getString(R.string.isbannerads))
            view.setBannerListener(object : LevelPlayBannerAdViewListener {
                override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
                    bannerIsB.value = view
                    bannerIsBLoading.value = false
                }
                override fun onAdLoadFailed(error: LevelPlayAdError) = failed(bannerIsBLoading, error.errorMessage)
            })
            view.loadAd()
        }
        if (admob && nativeA.value == null && !nativeALoading.value) {
            nativeALoading.value = true
            // The ad arrives through forNativeAd, separately from the listener that only tracks
            // the loading flag.
            AdLoader.Builder(context, context.getString(R.string.amnativeadsa))
                .forNativeAd { nativeA.value = it }
                .withAdListener(object : AdListener() {
                    override fun onAdLoaded() { nativeALoading.value = false }
                    override fun onAdFailedToLoad(error: LoadAdError) = failed(nativeALoading, error.message)
                })
                .build()
                .loadAd(request)
        }
        // The LevelPlay native ad object is handed to onAdLoaded and stored from there.
        if (unity && nativeIs.value == null && !nativeIsLoading.value) {
            nativeIsLoading.value = true
            LevelPlayNativeAd.Builder().withListener(object : LevelPlayNativeAdListener {
                override fun onAdLoaded(nativeAd: LevelPlayNativeAd) {
                    nativeIs.value = nativeAd
                    nativeIsLoading.value = false
                }
                override fun onAdLoadFailed(nativeAd: LevelPlayNativeAd, error: LevelPlayAdError) = failed(nativeIsLoading, error.errorMessage)
            }).build().loadAd()
        }
        if (admob && rewarded.value == null) {
            // fullScreenContentCallback is attached before the ad is published, so its dismissal
            // always reaches closed.
            RewardedAd.load(context, context.getString(R.string.amrewardads), request, object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    ad.fullScreenContentCallback = fullScreen
                    rewarded.value = ad
                }
                override fun onAdFailedToLoad(error: LoadAdError) = failed(null, error.message)
            })
        }
        if (unity && rewardedIs.value == null) {
            // The ad is created before its listener, which captures it and publishes it on load.
            // Reward and close call earned and closed as they stand when those events fire.
            val ad = LevelPlayRewardedAd(context.getString(R.string.isrewardads))
            ad.setListener(object : LevelPlayRewardedAdListener {
                override fun onAdLoaded(adInfo: LevelPlayAdInfo) { rewardedIs.value = ad }
                override fun onAdLoadFailed(error: LevelPlayAdError) = failed(null, error.errorMessage)
                override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) { earned?.invoke() }
                override fun onAdClosed(adInfo: LevelPlayAdInfo) { closed?.invoke() }
            })
            ad.loadAd()
        }
        if (admob && rewardedInter.value == null) {
            // Same as the rewarded ad: the shared dismissal callback is attached, then the slot is
            // filled.
            RewardedInterstitialAd.load(context, context.getString(R.string.amrinterads), request, object : RewardedInterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedInterstitialAd) {
                    ad.fullScreenContentCallback = fullScreen
                    rewardedInter.value = ad
                }
                override fun onAdFailedToLoad(error: LoadAdError) = failed(null, error.message)
            })
        }
        if (admob && interA.value == null) {
            // Same pattern for the AdMob interstitial.
            InterstitialAd.load(context, context.getString(R.string.aminteradsa), request, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    ad.fullScreenContentCallback = fullScreen
                    interA.value = ad
                }
                override fun onAdFailedToLoad(error: LoadAdError) = failed(null, error.message)
            })
        }
        if (unity && interIsA.value == null) {
            // The LevelPlay interstitial has no reward callback; only close goes through closed.
            val ad = LevelPlayInterstitialAd(context.getString(R.string.isinterads))
            ad.setListener(object : LevelPlayInterstitialAdListener {
                override fun onAdLoaded(adInfo: LevelPlayAdInfo) { interIsA.value = ad }
                override fun onAdLoadFailed(error: LevelPlayAdError) = failed(null, error.errorMessage)
                override fun onAdClosed(adInfo: LevelPlayAdInfo) { closed?.invoke() }
            })
            ad.loadAd()
        }
    }
}

/**
 * BannerAd and BannerAdIs differ only in the view type they accept.
 */
@Composable
fun BannerAd(bannerAd: AdView) = HeldAdView(bannerAd)

@Composable
fun BannerAdIs(bannerAdIs: LevelPlayBannerAdView) = HeldAdView(bannerAdIs)

/** A held banner moves into the slot now on screen, out of any slot it was in before. */
@Composable
private fun HeldAdView(view: View) = AndroidView(
    factory = {
        (view.parent as? ViewGroup)?.removeView(view)
        view
    },
    modifier = Modifier.fillMaxSize()
)

/** The "full" template shows the body under the headline; any other shows the headline only. */
@Composable
fun NativeAd(modifier: Modifier, nativeAd: NativeAd, nativeTemplate: String) = AndroidView(
    factory = { context ->
        NativeAdView(context).apply {
            // The layout is built in factory only, which runs when the AndroidView first enters
            // composition.
            val column = LinearLayout(context)
            column.orientation = LinearLayout.VERTICAL
            column.addView(TextView(context).apply { text = nativeAd.headline })
            if (nativeTemplate == "full") column.addView(TextView(context).apply { text = nativeAd.body })
            addView(column)
            // Called after the text views are added, so the ad is bound to the finished view.
            setNativeAd(nativeAd)
        }
    },
    modifier = modifier
)

@Composable
fun NativeAdIs(modifier: Modifier, nativeAd: LevelPlayNativeAd) = AndroidView(
    factory = { context ->
        LevelPlayNativeAdView(context).apply {
            // Only the title is shown. registerNativeAdViews runs after the view is added.
            addView(TextView(context).apply { text = nativeAd.title })
            registerNativeAdViews(nativeAd)
        }
    },
    modifier = modifier
)
