package br.garneza.player

/**
 * Recuperacao conservadora de falha transitoria.
 */
internal class StreamRecovery {
    private var attempts = 0
    private var playingSince: Long? = null

    /** Retorna o atraso antes da nova tentativa ou null quando a UI deve exibir o erro. */
    fun nextDelay(status: Int?, networkFailure: Boolean, live: Boolean): Long? {
        // Expired or refused links are retried only for live streams, and only once.
        val renewable = status in setOf(401, 403, 404, 410)
        val transient = status == 408 || status == 429 || status in 500..599 || networkFailure
        if (!transient && !(live && renewable)) return null
        val max = if (renewable) 1 else 3
        if (attempts >= max) return null
        // A retry restarts the stable-play window.
        playingSince = null
        // Waits 1, 3, then 7 seconds; a 429 waits at least 5, so its first retry waits 5000 ms.
        // max is at most 3, keeping the index in range.
        return (listOf(1_000L, 3_000L, 7_000L)[attempts++])
            .coerceAtLeast(if (status == 429) 5_000L else 0L)
    }

    /** Reseta o contador apenas depois de reprodução estável, não no primeiro frame. */
    fun sample(playing: Boolean, now: Long) {
        if (!playing) {
            playingSince = null
            return
        }
        val start = playingSince
        // The first playing sample starts the window; 20 s of uninterrupted play clears attempts.
        if (start == null) playingSince = now
        else if (now - start >= 20_000L) attempts = 0
    }

    fun reset() {
        attempts = 0
        playingSince = null
    }
}

/** Mensagem acionável localmente; nunca inclui URL nem cabeçalhos. */
internal fun streamFailureMessage(status: Int?, networkFailure: Boolean): String = when (status) {
    401, 403 -> "O provedor recusou o acesso (HTTP $status). Confira a validade da lista e o limite de conexões."
    404, 410 -> "O link do canal expirou ou foi removido (HTTP $status). Atualize a lista ou escolha outro canal."
    429 -> "O provedor atingiu o limite de conexões (HTTP 429). Feche outros players e tente novamente."
    in 500..599 -> "O servidor do provedor está temporariamente indisponível (HTTP $status). Tente novamente."
    else -> if (networkFailure) "A conexão com o canal foi interrompida. Confira a internet e tente novamente."
    else "Não foi possível reproduzir este formato. Tente outro conteúdo ou atualize sua lista."
}
