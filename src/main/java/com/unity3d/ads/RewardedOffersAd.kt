/*
 * Wraps a loaded ad object so that a caller can show it as a rewarded offers ad and learn when it
 * expires, and offers a static entry point to load one. Loading runs on a coroutine scope
 * registered as "load_scope". It tags the request REWARDED_OFFERS, gives it a fresh random
 * opportunity id and passes the caller's listener through an adapter. Showing runs on a
 * "show_scope" scope, records the caller's configuration on the shared AdObject, picks the
 * activity to show in and turns SDK show callbacks into calls on the caller's listener.
 */
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import com.unity3d.ads.core.data.datasource.CurrentActivityDataSource
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.model.AdObjectState
import com.unity3d.ads.core.data.model.ShowConfigurationInternal
import com.unity3d.ads.core.data.model.LoadAdType
import com.unity3d.ads.core.data.model.LoadConfigurationInternal
import com.unity3d.ads.core.data.model.Listeners
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.SafeCallbackInvoke
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.extensions.toUUID
import com.unity3d.services.UnityAdsSDK
import com.unity3d.services.ads.UnityAdsImplementation
import com.unity3d.services.core.di.ServiceKey
import com.unity3d.services.core.di.ServiceProvider
import com.unity3d.services.core.misc.Utilities
import gatewayprotocol.v1.ErrorOuterClass.PublicErrorCode
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take

/**
 * Represents a rewarded offers ad.
 *
 * @property adObject The [AdObject] that holds the state of the ad.
 * @property onAdExpired A listener that will be notified when the ad has expired.
 * @property safeCallbackInvoke The [SafeCallbackInvoke] used to invoke customer-facing callbacks.
 */
public class RewardedOffersAd(
    internal val adObject: AdObject,
    internal val safeCallbackInvoke: SafeCallbackInvoke,
) {
    /**
     * Read only when the EXPIRED state arrives, so it may be assigned after construction and still
     * be notified; left null, expiry passes silently.
     */
    public var onAdExpired: AdExpiredListener<RewardedOffersAd>? = null

    init {
        // If the ad object has no player, or the player has no scope, nothing is launched and
        // onAdExpired never fires for this instance.
        adObject.adPlayer?.scope?.launch {
            // take(1) ends collection after the first EXPIRED value, so the expiry listener runs
            // at most once even if EXPIRED is emitted again.
            adObject.state
                .filter { state -> state == AdObjectState.EXPIRED }
                .take(1)
                .collect {
                    safeCallbackInvoke.invoke { onAdExpired?.onAdExpired(this@RewardedOffersAd) }
                }
        }
    }

    /**
     * Returns at once; all work happens in the launched coroutine, so every listener callback
     * arrives after this method has returned.
     */
    public fun show(
        context: Context,
        configuration: ShowConfiguration? = null,
        listener: RewardedOffersShowListener? = null
    ) {
        val scope: CoroutineScope = ServiceProvider.getRegistry()
            .resolveService(ServiceKey("show_scope", CoroutineScope::class))
        scope.launch {

            // set up the show options
            val showConfigInternal = ShowConfigurationInternal(
                customRewardString = configuration?.customRewardString,
                extras = configuration?.extras ?: emptyMap()
            )

             val showOptions = UnityAdsShowOptions().apply {
                 // The ad object's opportunity id goes through toUUID and back to text, so the
                 // object id is always sent in UUID string form.
                 objectId = adObject.opportunityId.toUUID().toString()
                 showConfiguration = showConfigInternal
             }
            // store customer-facing configuration object in the AdObject as well
            adObject.showConfiguration = configuration
            // A null configuration clears playerServerId to null rather than keeping an earlier
            // value.
            adObject.playerServerId = configuration?.customRewardString

            val currentActivityDataSource: CurrentActivityDataSource = ServiceProvider.getRegistry()
                .resolveService(ServiceKey(instanceClass = CurrentActivityDataSource::class))
            val sendDiagnosticsEvent: SendDiagnosticEvent = ServiceProvider.getRegistry()
                .resolveService(ServiceKey(instanceClass = SendDiagnosticEvent::class))
            val sessionRepository: SessionRepository = ServiceProvider.getRegistry()
                .resolveService(ServiceKey(instanceClass = SessionRepository::class))

            // Read once and passed to both commitExtras and resolveEffectiveActivity, so both
            // steps see the same activity.
            val trackedActivity: Activity? = currentActivityDataSource.currentActivity
            commitExtras(context, trackedActivity, configuration)

            // Held through a WeakReference so the ad object does not keep the activity from being
            // garbage collected; a null result leaves adObject.activity null.
            adObject.activity = resolveEffectiveActivity(
                context,
                trackedActivity,
                adObject,
                sendDiagnosticsEvent,
                sessionRepository
            )?.let { activity ->
                WeakReference(activity)
            }

            val unityAdsInterface = UnityAdsSDK()

            unityAdsInterface.show(
                placementId = adObject.placementId,
                showOptions = showOptions,
                listener = object : Listeners {
                    // Leaving the application is not forwarded to the caller's listener.
                    override fun onLeftApplication(placementId: String) {
                    }

                    override fun onError(
                        placementId: String,
                        error: UnityAds.UnityAdsShowError,
                        message: String
                    ) {
                        // For example, TIMEOUT becomes PUBLIC_ERROR_CODE_TIMEOUT, and any error
                        // not listed falls to SHOW_INTERNAL. The SDK's message argument is
                        // dropped: the text comes from getShowErrorMsg on the mapped code.
                        val errorCode = when (error) {
                            UnityAds.UnityAdsShowError.TIMEOUT -> PublicErrorCode.PUBLIC_ERROR_CODE_TIMEOUT
                            UnityAds.UnityAdsShowError.EXPIRED -> PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_EXPIRED
                            UnityAds.UnityAdsShowError.ALREADY_SHOWING -> PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_ALREADY_SHOWN
                            else -> PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_INTERNAL
                        }

                        listener?.onFailed(
                            this@RewardedOffersAd, UnityAdsError(errorCode.number, errorCode.getShowErrorMsg())
                        )
                    }

                    override fun onStart(placementId: String) {
                        listener?.onStarted(this@RewardedOffersAd)
                    }

                    override fun onClick(placementId: String) {
                        listener?.onClicked(this@RewardedOffersAd)
                    }

                    override fun onComplete(
                        placementId: String,
                        state: UnityAds.UnityAdsShowCompletionState
                    ) {
                        // The when covers both completion states with no else branch, so a new SDK
                        // state would not compile until it is mapped here.
                        val newState = when (state) {
                            UnityAds.UnityAdsShowCompletionState.COMPLETED -> ShowFinishState.COMPLETED
                            UnityAds.UnityAdsShowCompletionState.SKIPPED -> ShowFinishState.SKIPPED
                        }
                        listener?.onCompleted(this@RewardedOffersAd, newState)
                    }

                    // Reward events are not forwarded; callers see only onCompleted with COMPLETED
                    // or SKIPPED.
                    override fun onRewarded(placementId: String) {
                    }
                }
            )
        }
    }

    public companion object {
        /**
         * Exposed to Java callers as a static method on RewardedOffersAd.
         */
        @JvmStatic
        public fun load(configuration: LoadConfiguration, listener: LoadListener<RewardedOffersAd>) {
            val scope: CoroutineScope = ServiceProvider.getRegistry()
                .resolveService(ServiceKey("load_scope", CoroutineScope::class))
            scope.launch {

                // Only exceptions thrown while building the options or during the load call itself
                // are caught here.
                val result = runCatching {
                    val internalConfiguration = LoadConfigurationInternal(
                        placementId = configuration.placementId, extras = configuration.extras.toMap(),
                        loadAdType = LoadAdType.REWARDED_OFFERS
                    )
                    // A new random id for every load, so two loads of the same placement never
                    // share an opportunity id.
                    val opportunityId = UUID.randomUUID()
                    val loadOptions = UnityAdsLoadOptions().apply {
                        objectId = opportunityId.toString()
                        loadConfiguration = internalConfiguration
                    }

                    UnityAdsImplementation.getInstance().load(
                        configuration.placementId,
                        loadOptions,
                        InternalLoadListenerAdapter(listener)
                    )
                }

                // A caught exception is reported as a load with a null ad and the INIT_UNKNOWN
                // code, and the exception's message is embedded in the text.
                result.onFailure { ex ->
                    Utilities.wrapCustomerListener {
                    listener.onAdLoaded(null, UnityAdsError(
                        PublicErrorCode.PUBLIC_ERROR_CODE_INIT_UNKNOWN.number,
                        "Unity Ads SDK load failed due to unexpected error: ${ex.message}"
                    ))
                    }
                }
            }
        }
    }
}
