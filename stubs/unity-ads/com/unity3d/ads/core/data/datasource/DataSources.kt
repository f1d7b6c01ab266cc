// Stand-in for the Unity Ads SDK: device data sources.
package com.unity3d.ads.core.data.datasource

import android.app.Activity
import java.lang.ref.WeakReference

class CurrentActivityDataSource {
    private var tracked = WeakReference<Activity>(null)

    var currentActivity: Activity?
        get() = tracked.get()
        set(value) {
            tracked = WeakReference(value)
        }
}

fun interface PrivacyDeviceInfoDataSource {
    fun warmUp()
}
