// Stand-in for the Unity Ads SDK: source of the common request attributes.
package com.unity3d.ads.core.domain.coherence

fun interface CoherenceLibraryManager {
    fun getCommonAttributes(eventId: Int): ByteArray?
}
