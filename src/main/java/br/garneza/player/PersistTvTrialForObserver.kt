package br.garneza.player

import kotlinx.coroutines.CoroutineScope

// Coroutine body the player's lifecycle observer launches to save the TV trial state.
internal fun persistTvTrialForObserver(store: CatalogStore): suspend CoroutineScope.() -> Unit = {
    store.tvTrial.persist()
}
