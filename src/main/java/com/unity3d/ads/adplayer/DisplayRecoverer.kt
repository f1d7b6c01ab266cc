/*
 * Builds a factory that returns a DisplayRecoverer for an ad opportunity, or null when the
 * session's recoverFullscreenDisplayEnabled flag is off. A recoverer it builds is started in the
 * caller's coroutine scope before the caller receives it.
 */
package com.unity3d.ads.adplayer

import android.content.Context
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.repository.FocusRepository
import com.unity3d.ads.core.data.repository.OrientationRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import kotlinx.coroutines.CoroutineScope

fun displayRecovererFactory(
    sessionRepository: SessionRepository,
    focusRepository: FocusRepository,
    sendDiagnosticEvent: SendDiagnosticEvent,
    context: Context,
    orientationRepository: OrientationRepository
) = DisplayRecovererFactory {
        opportunityId: String,
        adObject: AdObject?,
        showOptions: AndroidShowOptions,
        scope: CoroutineScope ->
    if (!sessionRepository.featureFlags.recoverFullscreenDisplayEnabled) {
        // The flag is read on every call to the factory, not once when the factory is built, so
        // later flag changes affect later calls.
        return@DisplayRecovererFactory null
    }
    return@DisplayRecovererFactory DisplayRecoverer(
        opportunityId,
        adObject,
        sessionRepository,
        focusRepository,
        sendDiagnosticEvent,
        context,
        orientationRepository,
        showOptions
    ).apply {
        start(scope)
    }
}
