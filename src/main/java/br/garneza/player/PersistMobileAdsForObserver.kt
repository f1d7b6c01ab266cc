package br.garneza.player

import kotlinx.coroutines.CoroutineScope

// Coroutine body the player's lifecycle observer launches to save the ad clock.
internal fun persistMobileAdsForObserver(store: CatalogStore): suspend CoroutineScope.() -> Unit = {
    store.mobileAds.persist()
}
