package com.unity3d.ads.core.domain.capability

import android.content.ComponentName
import android.content.Context
import gatewayprotocol.v1.InitializationRequestOuterClass.QuickCapabilities

/**
 * Reports WorkManager-related capabilities of the host application.
 *
 * Three independent checks contribute one entry each:
 *
 *  - `CAPABILITY_WORK_MANAGER` — `androidx.work.WorkManager` is on the classpath.
 *  - `CAPABILITY_WORK_MANAGER_DATABASE_IMPL` — `androidx.work.impl.WorkDatabase_Impl` is on
 *    the classpath.
 *  - `CAPABILITY_ANDROIDX_STARTUP_PROVIDER` — `androidx.startup.InitializationProvider` is
 *    registered as a provider in the app's package.
 */
class WorkManagerCapabilitiesChecker(
    private val context: Context,
    private val isClassPresent: (String) -> Boolean = ::isClassResolvable,
) : CapabilitiesChecker {
    /**
     * The three checks are independent, so any subset of the three capabilities can be returned,
     * in this fixed order.
     */
    override fun invoke(): List<QuickCapabilities.Android.Capability> = buildList {
        if (isClassPresent(WORK_MANAGER)) {
            add(QuickCapabilities.Android.Capability.CAPABILITY_WORK_MANAGER)
        }
        if (isClassPresent(WORK_DATABASE_IMPL)) {
            add(QuickCapabilities.Android.Capability.CAPABILITY_WORK_MANAGER_DATABASE_IMPL)
        }
        if (isStartupProviderRegistered()) {
            add(QuickCapabilities.Android.Capability.CAPABILITY_ANDROIDX_STARTUP_PROVIDER)
        }
    }

    // getProviderInfo throws when the provider is not registered.
    private fun isStartupProviderRegistered(): Boolean = runCatching {
        // The provider is looked up under the host app's own package name. Any failure, not only
        // an unregistered provider, makes runCatching report false.
        context.packageManager.getProviderInfo(
            ComponentName(context.packageName, STARTUP_PROVIDER_CLASS),
            NO_MATCH_FLAGS,
        )
    }.isSuccess

    companion object {
        const val WORK_MANAGER = "androidx.work.WorkManager"
        /**
         * Probed separately from WORK_MANAGER, so the two capabilities can differ.
         */
        const val WORK_DATABASE_IMPL = "androidx.work.impl.WorkDatabase_Impl"
        const val STARTUP_PROVIDER_CLASS = "androidx.startup.InitializationProvider"
        /**
         * Zero requests no extra provider data, because only the lookup's success matters.
         */
        private const val NO_MATCH_FLAGS = 0
    }
}
