// Stand-in for the Unity Ads SDK: the ad object and its load/show models.
package com.unity3d.ads.core.data.model

import android.app.Activity
import com.unity3d.ads.ShowConfiguration
import com.unity3d.ads.UnityAds
import com.unity3d.ads.adplayer.AdPlayer
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow

class AdObject(val opportunityId: String, val placementId: String, val adPlayer: AdPlayer? = null) {
    val state = MutableStateFlow(AdObjectState.LOADED)
    var showConfiguration: ShowConfiguration? = null
    var playerServerId: String? = null
    var activity: WeakReference<Activity>? = null
}

enum class AdObjectState { LOADED, EXPIRED }

enum class LoadAdType { REWARDED_OFFERS }

data class LoadConfigurationInternal(val placementId: String, val extras: Map<String, Any>, val loadAdType: LoadAdType)

data class ShowConfigurationInternal(val customRewardString: String?, val extras: Map<String, Any>)

interface Listeners {
    fun onLeftApplication(placementId: String)
    fun onError(placementId: String, error: UnityAds.UnityAdsShowError, message: String)
    fun onStart(placementId: String)
    fun onClick(placementId: String)
    fun onComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState)
    fun onRewarded(placementId: String)
}
