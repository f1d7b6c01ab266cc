package com.unity3d.ads.core.domain.capability

import gatewayprotocol.v1.InitializationRequestOuterClass.QuickCapabilities

/**
 * Contributes optional-library capabilities determined purely by class-on-classpath checks.
 *
 * Each entry pairs a [QuickCapabilities.Android.Capability] with the fully-qualified class
 * name whose presence implies the library is bundled:
 *
 *  - Network clients: Cronet, Cronet (Java fallback), OkHttp3
 *  - Google Play Services: marker class (`GoogleApiAvailability`)
 *  - Measurement SDK: OMID
 *  - Install Referrer + AppSet ID
 *  - Firebase Installations
 *  - Billing client
 *  - AdQuality SDK
 *
 * Each library is checked independently, so only the subset that is present is reported.
 */
class ClassPresenceCapabilitiesChecker(
    private val isClassPresent: (String) -> Boolean = ::isClassResolvable,
) : CapabilitiesChecker {
    /**
     * The output follows PROBES order. A class that cannot be resolved simply drops its
     * capability, so an empty list means none were found.
     */
    override fun invoke(): List<QuickCapabilities.Android.Capability> = PROBES
        .filter { (_, className) -> isClassPresent(className) }
        .map { (capability, _) -> capability }

    companion object {
        /**
         * Each capability is tied to exactly one class name, and adding a library takes one more
         * pair here. A capability is reported only for the exact class name listed. For example,
         * the OMID entry matches only under the com.iab.omid.library.unity3d package, so the same
         * library under another package is not reported. The Cronet engine and its Java provider
         * are probed separately, so either can be reported without the other.
         */
        val PROBES: List<Pair<QuickCapabilities.Android.Capability, String>> = listOf(
            // Network clients (Cronet, OkHttp3) and the Cronet Java fallback provider.
            QuickCapabilities.Android.Capability.CAPABILITY_CRONET to
                "org.chromium.net.CronetEngine",
            QuickCapabilities.Android.Capability.CAPABILITY_CRONET_FALLBACK_PROVIDER to
                "org.chromium.net.impl.JavaCronetProvider",
            QuickCapabilities.Android.Capability.CAPABILITY_OKHTTP3 to
                "okhttp3.OkHttpClient",

            // Google Play Services, using GoogleApiAvailability as the marker class.
            QuickCapabilities.Android.Capability.CAPABILITY_PLAY_SERVICES_BASE to
                "com.google.android.gms.common.GoogleApiAvailability",

            // Measurement / acquisition libraries.
            QuickCapabilities.Android.Capability.CAPABILITY_OMID to
                "com.iab.omid.library.unity3d.Omid",
            QuickCapabilities.Android.Capability.CAPABILITY_INSTALL_REFERRER to
                "com.android.installreferrer.api.InstallReferrerClient",
            QuickCapabilities.Android.Capability.CAPABILITY_APP_SET_ID to
                "com.google.android.gms.appset.AppSet",
            QuickCapabilities.Android.Capability.CAPABILITY_FIREBASE_INSTALLATIONS to
                "com.google.firebase.installations.FirebaseInstallations",
            QuickCapabilities.Android.Capability.CAPABILITY_BILLING_CLIENT to
                "com.android.billingclient.api.BillingClient",
            QuickCapabilities.Android.Capability.CAPABILITY_AD_QUALITY to
                "com.ironsource.adqualitysdk.sdk.IronSourceAdQuality",
        )
    }
}
