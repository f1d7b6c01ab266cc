// Stand-in for the Unity Ads SDK: loads hand back an ad object for the placement.
package com.unity3d.services.ads

import com.unity3d.ads.InternalLoadListenerAdapter
import com.unity3d.ads.UnityAdsLoadOptions
import com.unity3d.ads.adplayer.AdPlayer
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.services.core.di.ServiceKey
import com.unity3d.services.core.di.ServiceProvider
import kotlinx.coroutines.CoroutineScope

class UnityAdsImplementation private constructor() {
    internal fun load(placementId: String, loadOptions: UnityAdsLoadOptions, listener: InternalLoadListenerAdapter) {
        val scope: CoroutineScope = ServiceProvider.getRegistry()
            .resolveService(ServiceKey("load_scope", CoroutineScope::class))
        // Succeeds at once, on the caller's thread; real loads fetch the ad and can fail.
        listener.onAdLoaded(AdObject(loadOptions.objectId, placementId, AdPlayer(scope)))
    }

    companion object {
        private val instance = UnityAdsImplementation()

        @JvmStatic
        fun getInstance(): UnityAdsImplementation = instance
    }
}
