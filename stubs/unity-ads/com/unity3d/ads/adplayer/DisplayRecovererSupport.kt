// Stand-in for the Unity Ads SDK: ad player types; there is no fullscreen view to recover.
package com.unity3d.ads.adplayer

import android.content.Context
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.repository.FocusRepository
import com.unity3d.ads.core.data.repository.OrientationRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import kotlinx.coroutines.CoroutineScope

class AdPlayer(val scope: CoroutineScope)

class AndroidShowOptions

fun interface DisplayRecovererFactory {
    operator fun invoke(
        opportunityId: String,
        adObject: AdObject?,
        showOptions: AndroidShowOptions,
        scope: CoroutineScope,
    ): DisplayRecoverer?
}

@Suppress("UNUSED_PARAMETER")
class DisplayRecoverer(
    val opportunityId: String,
    adObject: AdObject?,
    sessionRepository: SessionRepository,
    focusRepository: FocusRepository,
    sendDiagnosticEvent: SendDiagnosticEvent,
    context: Context,
    orientationRepository: OrientationRepository,
    showOptions: AndroidShowOptions,
) {
    var scope: CoroutineScope? = null
        private set

    fun start(scope: CoroutineScope) {
        this.scope = scope
    }
}
