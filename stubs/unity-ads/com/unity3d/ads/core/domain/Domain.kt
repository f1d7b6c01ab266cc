// Stand-in for the Unity Ads SDK: domain use-case interfaces.
package com.unity3d.ads.core.domain

import com.google.protobuf.ByteString
import com.unity3d.services.core.misc.Utilities

class SafeCallbackInvoke {
    operator fun invoke(callback: () -> Unit) = Utilities.wrapCustomerListener(callback)
}

fun interface SendDiagnosticEvent {
    operator fun invoke(event: String, value: Long)
}

interface WarmNonInitSignals {
    operator fun invoke()
}

interface GetUniversalRequestCommonAttributes {
    operator fun invoke(isInitializationRequest: Boolean): ByteString?
}
