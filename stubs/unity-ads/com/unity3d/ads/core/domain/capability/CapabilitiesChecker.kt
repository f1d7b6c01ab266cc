// Stand-in for the Unity Ads SDK: capability interfaces and the class-path probe.
package com.unity3d.ads.core.domain.capability

import gatewayprotocol.v1.InitializationRequestOuterClass.QuickCapabilities

fun interface CapabilitiesChecker {
    operator fun invoke(): List<QuickCapabilities.Android.Capability>
}

interface GatherQuickCapabilities {
    operator fun invoke(): QuickCapabilities.Android
}

// Looks the class up without initializing it.
fun isClassResolvable(className: String): Boolean =
    runCatching { Class.forName(className, false, CapabilitiesChecker::class.java.classLoader) }.isSuccess
