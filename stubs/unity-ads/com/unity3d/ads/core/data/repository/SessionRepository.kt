// Stand-in for the Unity Ads SDK: session state (feature flags, all off until set).
package com.unity3d.ads.core.data.repository

class FeatureFlags {
    var recoverFullscreenDisplayEnabled = false
    var enableDataLibraryRequestAttributes = false
}

class NativeConfiguration(val featureFlags: FeatureFlags)

class SessionRepository {
    private val configuration = NativeConfiguration(FeatureFlags())

    val featureFlags: FeatureFlags get() = configuration.featureFlags

    fun getNativeConfiguration(): NativeConfiguration = configuration
}

class FocusRepository

class OrientationRepository
