// Stand-in for the Unity Ads SDK: shows an ad by playing it through at once.
package com.unity3d.services

import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsShowOptions
import com.unity3d.ads.core.data.model.Listeners
import com.unity3d.services.core.misc.Utilities

class UnityAdsSDK {
    fun show(placementId: String, showOptions: UnityAdsShowOptions, listener: Listeners) {
        Utilities.wrapCustomerListener {
            listener.onStart(placementId)
            listener.onRewarded(placementId)
            listener.onComplete(placementId, UnityAds.UnityAdsShowCompletionState.COMPLETED)
        }
    }
}
