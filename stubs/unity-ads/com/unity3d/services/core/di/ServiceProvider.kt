// Stand-in for the Unity Ads SDK: the service registry.
package com.unity3d.services.core.di

import android.util.Log
import com.unity3d.ads.core.data.datasource.CurrentActivityDataSource
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.SafeCallbackInvoke
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

data class ServiceKey(val named: String = "", val instanceClass: KClass<*>)

class ServiceRegistry(private val services: Map<ServiceKey, Lazy<Any>>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> resolveService(key: ServiceKey): T =
        (services[key] ?: throw IllegalStateException("No service registered for $key")).value as T
}

object ServiceProvider {
    private val registry = ServiceRegistry(
        mapOf(
            ServiceKey("load_scope", CoroutineScope::class) to lazy { CoroutineScope(SupervisorJob() + Dispatchers.Default) },
            ServiceKey("show_scope", CoroutineScope::class) to lazy { CoroutineScope(SupervisorJob() + Dispatchers.Default) },
            ServiceKey(instanceClass = CurrentActivityDataSource::class) to lazy { CurrentActivityDataSource() },
            ServiceKey(instanceClass = SessionRepository::class) to lazy { SessionRepository() },
            ServiceKey(instanceClass = SafeCallbackInvoke::class) to lazy { SafeCallbackInvoke() },
            // No server to send diagnostics to: they go to logcat.
            ServiceKey(instanceClass = SendDiagnosticEvent::class) to
                lazy { SendDiagnosticEvent { event, value -> Log.d("UnityAds", "$event $value") } },
        )
    )

    fun getRegistry(): ServiceRegistry = registry
}
