// Stand-in for the Unity Ads SDK: a rewarded ad that plays through at once.
package com.unity3d.ads

import android.app.Activity
import com.unity3d.services.core.misc.Utilities

class RewardedAd private constructor(val placementId: String) {
    // Reports what a rewarded view watched to the end reports, on the main thread.
    fun show(activity: Activity, configuration: ShowConfiguration, listener: RewardedShowListener) {
        Utilities.wrapCustomerListener {
            listener.onStarted(this)
            listener.onRewarded(this)
            listener.onCompleted(this, ShowFinishState.COMPLETED)
        }
    }

    companion object {
        fun load(configuration: LoadConfiguration, listener: LoadListener<RewardedAd>) {
            // Loading always succeeds at once here, with an ad and a null error and no network
            // request, whereas the Unity Ads SDK fetches the ad and can report a load error.
            Utilities.wrapCustomerListener { listener.onAdLoaded(RewardedAd(configuration.placementId), null) }
        }
    }
}

class LoadConfiguration private constructor(val placementId: String) {
    val extras: Map<String, Any> = emptyMap()

    class Builder(private val placementId: String) {
        fun build() = LoadConfiguration(placementId)
    }
}

class ShowConfiguration private constructor() {
    val customRewardString: String? = null
    val extras: Map<String, Any> = emptyMap()

    class Builder {
        fun build() = ShowConfiguration()
    }
}

interface LoadListener<T> {
    fun onAdLoaded(ad: T?, error: UnityAdsError?)
}

interface RewardedShowListener {
    fun onStarted(ad: RewardedAd)
    fun onClicked(ad: RewardedAd)
    fun onRewarded(ad: RewardedAd)
    fun onFailed(ad: RewardedAd, error: UnityAdsError)
    fun onCompleted(ad: RewardedAd, state: ShowFinishState)
}

enum class ShowFinishState { COMPLETED, SKIPPED }
