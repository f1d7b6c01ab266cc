// Stand-in for the Unity Ads SDK: the pieces RewardedOffersAd leans on.
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.model.LoadConfigurationInternal
import com.unity3d.ads.core.data.model.ShowConfigurationInternal
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.SafeCallbackInvoke
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.services.core.di.ServiceKey
import com.unity3d.services.core.di.ServiceProvider
import gatewayprotocol.v1.ErrorOuterClass.PublicErrorCode

interface AdExpiredListener<T> {
    fun onAdExpired(ad: T)
}

interface RewardedOffersShowListener {
    fun onStarted(ad: RewardedOffersAd)
    fun onClicked(ad: RewardedOffersAd)
    fun onFailed(ad: RewardedOffersAd, error: UnityAdsError)
    fun onCompleted(ad: RewardedOffersAd, state: ShowFinishState)
}

class UnityAdsLoadOptions {
    lateinit var objectId: String
    lateinit var loadConfiguration: LoadConfigurationInternal
}

class UnityAdsShowOptions {
    lateinit var objectId: String
    lateinit var showConfiguration: ShowConfigurationInternal
}

// Turns a loaded ad object into the customer's RewardedOffersAd.
internal class InternalLoadListenerAdapter(private val listener: LoadListener<RewardedOffersAd>) {
    fun onAdLoaded(adObject: AdObject) {
        val safeCallbackInvoke: SafeCallbackInvoke = ServiceProvider.getRegistry()
            .resolveService(ServiceKey(instanceClass = SafeCallbackInvoke::class))
        safeCallbackInvoke { listener.onAdLoaded(RewardedOffersAd(adObject, safeCallbackInvoke), null) }
    }
}

internal fun PublicErrorCode.getShowErrorMsg(): String = when (this) {
    PublicErrorCode.PUBLIC_ERROR_CODE_TIMEOUT -> "The ad timed out while showing"
    PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_EXPIRED -> "The ad has expired"
    PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_ALREADY_SHOWN -> "The ad is already showing"
    else -> "The ad could not be shown"
}

// The stand-in has no ad view to hand the extras to; the AdObject keeps the configuration.
@Suppress("UNUSED_PARAMETER")
internal fun commitExtras(context: Context, trackedActivity: Activity?, configuration: ShowConfiguration?) = Unit

// The caller's own activity first, else the one last tracked.
@Suppress("UNUSED_PARAMETER")
internal fun resolveEffectiveActivity(
    context: Context,
    trackedActivity: Activity?,
    adObject: AdObject,
    sendDiagnosticEvent: SendDiagnosticEvent,
    sessionRepository: SessionRepository,
): Activity? = context as? Activity ?: trackedActivity
