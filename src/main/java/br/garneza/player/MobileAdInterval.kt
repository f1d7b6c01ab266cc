package br.garneza.player

// BR: Janela de reproducao entre anuncios. Uma recompensa reinicia a janela.
class MobileAdInterval(spent: Double = 0.0) {
    /**
     * An ad is due after 1800 seconds (30 minutes) of non-premium playback.
     */
    private var budget = PlaybackBudget(spent, 1800.0)
    val spent get() = budget.spent

    fun sample(now: Long, playing: Boolean, premium: Boolean) {
        budget.sample(now, playing && !premium)
    }

    fun requiresAd(premium: Boolean) = !premium && budget.remaining <= 0

    fun receivedReward() {
        budget = PlaybackBudget(0.0, 1800.0)
    }
}
