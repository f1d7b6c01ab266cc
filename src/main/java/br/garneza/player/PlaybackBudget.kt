package br.garneza.player

import kotlin.math.abs

// BR: Guarda um tempo inicial fixo, mede o intervalo real desde a
// BR: ultima amostra e conta apenas quando a reproducao esta ativa.
class PlaybackBudget(initialSeconds: Double = 0.0, private val allowance: Double = LIMIT) {
    /**
     * Infinite or NaN values start at zero. Other values are clamped to 0..allowance.
     */
    var spent = if (abs(initialSeconds) <= Double.MAX_VALUE) {
        initialSeconds.coerceIn(0.0, allowance)
    } else 0.0
        private set
    val remaining get() = (allowance - spent).coerceAtLeast(0.0)

    private var last: Long? = null
    private var active = false

    fun sample(now: Long, playing: Boolean): Double {
        last?.takeIf { active }?.let {
            // Only the gap after an active sample counts: 1500 ms adds 1.5 s, and a negative gap
            // adds nothing.
            spent = (spent + ((now - it).coerceAtLeast(0) / 1_000.0)).coerceAtMost(allowance)
        }
        last = now
        active = playing && spent < allowance
        return spent
    }

    companion object {
        const val LIMIT = 60 * 60.0
    }
}
