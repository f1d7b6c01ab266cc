package br.garneza.player

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// BR: Relogio de anuncios por conta. Premium nao conta tempo; conta deslogada usa a
// BR: chave "guest"; escrita/leitura usam Dispatchers.IO.
class MobileAdClock(private val vault: SecureVault) {
    private val writer = Mutex()
    private var interval = MobileAdInterval()
    private var key = ""
    @Volatile
    private var persisted = -1.0
    @Volatile
    private var generation = 0

    suspend fun useAccount(owner: String?) {
        val next = "mobile-ad-seconds-${owner ?: "guest"}"
        if (key == next) return
        // BR: Salva o tempo da conta anterior antes de trocar.
        persist()
        // The key changes only with the interval, so a persist during the read still writes the
        // previous account's time under its own key.
        val stored = withContext(Dispatchers.IO) { vault.read(next)?.toDoubleOrNull() ?: 0.0 }
        key = next
        generation++
        interval = MobileAdInterval(stored)
        // Marks the loaded value as stored so persist skips rewriting it.
        persisted = interval.spent
    }

    fun sample(playing: Boolean, premium: Boolean) {
        interval.sample(SystemClock.elapsedRealtime(), playing, premium)
    }

    fun requiresAd(premium: Boolean) = interval.requiresAd(premium)

    suspend fun receivedReward() {
        interval.receivedReward()
        generation++
        persist()
    }

    suspend fun persist() {
        // Skips writing when no account is selected yet or the value is already stored.
        if (key.isEmpty() || persisted == interval.spent) return
        val name = key
        val value = interval.spent
        // Each call takes a newer generation, so a write still waiting on the lock is dropped once
        // a later persist, reward or account switch has run.
        val version = ++generation
        withContext(Dispatchers.IO) {
            writer.withLock {
                // BR: Ignora escritas superadas por uma mudanca mais nova.
                if (version == generation) {
                    vault.write(name, value.toString())
                    persisted = value
                }
            }
        }
    }
}
