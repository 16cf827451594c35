/*
 * Stand-in for Google Mobile Ads' interstitial (AdMob), which is not served in the API this app
 * calls. No interstitial ever loads: load answers onAdFailedToLoad on the main thread.
 */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.noAd
import com.google.android.gms.ads.onMainThread

abstract class InterstitialAd {
    abstract fun show(activity: Activity)
    abstract fun setFullScreenContentCallback(callback: FullScreenContentCallback?)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            onMainThread { callback.onAdFailedToLoad(noAd()) }
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
