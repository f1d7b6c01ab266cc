// Stand-in for the Unity Ads SDK: builder for QuickCapabilities.Android.
package gatewayprotocol.v1

import gatewayprotocol.v1.InitializationRequestOuterClass.QuickCapabilities

object QuickCapabilitiesKt {
    class AndroidDsl {
        val capabilities = mutableListOf<QuickCapabilities.Android.Capability>()
    }

    fun android(block: AndroidDsl.() -> Unit): QuickCapabilities.Android =
        QuickCapabilities.Android(AndroidDsl().apply(block).capabilities.toList())
}
