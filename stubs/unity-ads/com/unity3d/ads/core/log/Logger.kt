// Stand-in for the Unity Ads SDK: logging to logcat.
package com.unity3d.ads.core.log

import android.util.Log

open class Logger {
    open fun error(message: String, throwable: Throwable?) {
        Log.e("UnityAds", message, throwable)
    }
}
