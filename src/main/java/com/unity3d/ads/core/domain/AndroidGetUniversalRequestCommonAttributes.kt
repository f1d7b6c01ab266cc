package com.unity3d.ads.core.domain

import com.google.protobuf.ByteString
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.coherence.CoherenceLibraryManager

/**
 * Resolves the common attributes that should be attached to outgoing universal requests.
 *
 * Returns null when the `enableDataLibraryRequestAttributes` feature flag is inactive, or when
 * [CoherenceLibraryManager.getCommonAttributes] has nothing for the requested event.
 */
class AndroidGetUniversalRequestCommonAttributes(
    private val sessionRepository: SessionRepository,
    private val coherenceLibraryManager: CoherenceLibraryManager,
) : GetUniversalRequestCommonAttributes {
    /**
     * The feature flag is read from the native configuration on every call, so a configuration
     * change applies to the next request without rebuilding this object.
     */
    override fun invoke(isInitializationRequest: Boolean): ByteString? {
        if (!sessionRepository.getNativeConfiguration().featureFlags.enableDataLibraryRequestAttributes) return null

        // eventId 0 = Init, eventId 1 = Ad.
        val eventId = if (isInitializationRequest) 0 else 1
        // copyFrom copies the bytes, so later changes to the returned array do not alter the
        // request.
        return coherenceLibraryManager.getCommonAttributes(eventId)?.let { ByteString.copyFrom(it) }
    }
}
