package com.unity3d.ads.core.domain.capability

import gatewayprotocol.v1.InitializationRequestOuterClass.QuickCapabilities
import gatewayprotocol.v1.QuickCapabilitiesKt

/**
 * Aggregates optional-library capability hints into a [QuickCapabilities.Android].
 *
 * Each [CapabilitiesChecker] contributes zero or more [QuickCapabilities.Android.Capability]
 * entries. This invoker flattens the per-checker lists, dedups, and packs them into a
 * [QuickCapabilities.Android].
 *
 * The result is computed once on first invocation and cached for subsequent calls.
 */
class AndroidGatherQuickCapabilities(
    private val checkers: List<CapabilitiesChecker>,
) : GatherQuickCapabilities {

    /**
     * lazy is synchronized by default, so concurrent first calls run the checkers only once. If a
     * checker throws, the value stays unset and the next call tries again.
     */
    private val capabilities: QuickCapabilities.Android by lazy {
        QuickCapabilitiesKt.android {
            // distinct keeps the first occurrence, so order follows checker order and then each
            // checker's own order.
            this.capabilities += checkers
                .flatMap { it() }
                .distinct()
        }
    }

    override fun invoke(): QuickCapabilities.Android = capabilities
}
