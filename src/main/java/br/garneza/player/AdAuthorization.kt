package br.garneza.player

/**
 * Once closed, nothing reopens it, so every later reward, completion or consume is ignored or
 * refused.
 */
class AdAuthorization {
    private var rewarded = false
    private var completed = false
    private var closed = false

    @Synchronized
    fun reward() {
        // Reward and completion may arrive in either order; both are required.
        if (!closed) {
            rewarded = true
        }
    }

    /**
     * Marks the ad as finished; an unsuccessful finish closes the
     * authorization for good.
     */
    @Synchronized
    fun complete(success: Boolean) {
        if (!success) {
            closed = true
        } else if (!closed) {
            completed = true
        }
    }

    @Synchronized
    fun cancel() {
        closed = true
    }

    /**
     * Grants at most once, and only after both a reward and a successful
     * completion were reported.
     */
    @Synchronized
    fun consume(): Boolean {
        if (closed || !rewarded || !completed) return false
        closed = true
        return true
    }
}
