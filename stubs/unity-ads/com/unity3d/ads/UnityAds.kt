// Stand-in for the Unity Ads SDK: initialization with no ad network behind it.
package com.unity3d.ads

import com.unity3d.services.core.misc.Utilities

object UnityAds {
    @Volatile
    private var initialized = false
    private var userConsent = false
    private var userOptOut = false
    private var nonBehavioral = false

    fun setUserConsent(consent: Boolean) {
        userConsent = consent
    }

    fun setUserOptOut(optOut: Boolean) {
        userOptOut = optOut
    }

    fun setNonBehavioral(nonBehavioral: Boolean) {
        this.nonBehavioral = nonBehavioral
    }

    fun isInitialized(): Boolean = initialized

    // Nothing to download here, so initialization completes as soon as the main thread runs it.
    fun initialize(configuration: InitializationConfiguration, listener: InitializationListener) {
        // The configuration is never read and the error is always null; the real SDK can fail
        // initialization, such as for an invalid game ID.
        Utilities.wrapCustomerListener {
            initialized = true
            listener.onInitializationComplete(null)
        }
    }

    enum class UnityAdsShowError { TIMEOUT, EXPIRED, ALREADY_SHOWING, INTERNAL_ERROR }

    enum class UnityAdsShowCompletionState { COMPLETED, SKIPPED }
}

class InitializationConfiguration private constructor(val gameId: String, val testMode: Boolean) {
    class Builder(private val gameId: String) {
        private var testMode = false

        fun withTestMode(testMode: Boolean) = apply { this.testMode = testMode }

        fun build() = InitializationConfiguration(gameId, testMode)
    }
}

interface InitializationListener {
    fun onInitializationComplete(error: UnityAdsError?)
}

class UnityAdsError(val code: Int, val message: String)
