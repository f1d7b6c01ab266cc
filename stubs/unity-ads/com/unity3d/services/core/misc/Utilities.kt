// Stand-in for the Unity Ads SDK: runs customer listeners on the main thread.
package com.unity3d.services.core.misc

import android.os.Handler
import android.os.Looper
import android.util.Log

object Utilities {
    // An exception thrown by the customer's listener is logged, not passed on to the SDK.
    fun wrapCustomerListener(listener: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            try {
                listener()
            } catch (e: Exception) {
                Log.e("UnityAds", "Customer listener failed", e)
            }
        }
    }
}
