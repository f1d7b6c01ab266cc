/*
 * Tracks TV trial playback time for non-premium viewing with two limits: a local budget loaded
 * from the vault and a remaining value reported by the cloud. Call load before sampling so earlier
 * spending is kept. persist never lowers the stored total, and refresh reports local spending to
 * the cloud.
 */
package br.garneza.player

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

class TVTrial(private val vault: SecureVault) {
    private var budget: PlaybackBudget = PlaybackBudget()
    private var remoteRemaining = PlaybackBudget.LIMIT
    /** Serializa o read-modify-write do consumo gravado no cofre. */
    private val writer = Mutex()

    suspend fun load() = withContext(Dispatchers.IO) {
        budget = PlaybackBudget(vault.read("tv-trial-seconds")?.toDoubleOrNull() ?: 0.0)
    }

    fun sample(playing: Boolean, premium: Boolean) =
        budget.sample(SystemClock.elapsedRealtime(), playing && !premium)

    val spent: Double get() = budget.spent
    /**
     * The smaller of the two limits wins, so either the local or the cloud side can end the trial.
     */
    val remaining: Double get() = min(budget.remaining, remoteRemaining)

    suspend fun persist() {
        // Read before switching to the IO dispatcher, so the value stored is the amount spent at
        // call time.
        val local = spent
        withContext(Dispatchers.IO) {
            writer.withLock {
                // Grava somente o maior consumo conhecido.
                val known = vault.read("tv-trial-seconds")?.toDoubleOrNull() ?: 0.0
                vault.write("tv-trial-seconds", max(local, known).toString())
            }
        }
    }

    suspend fun refresh(cloud: CloudClient, device: String) {
        if (cloud.owner == null) {
            // With no account, only the local budget limits playback.
            remoteRemaining = PlaybackBudget.LIMIT
            return
        }
        // Snapshot taken before the rpc call. If the owner changes during the call, the require
        // below throws and remoteRemaining keeps its old value.
        val expected = cloud.owner
        val response = JSONObject(cloud.rpc("tv_trial_usage", JSONObject()
            .put("p_device", device)
            .put("p_played_seconds", spent)))
        // A resposta só vale para a conta que fez a chamada.
        require(cloud.owner == expected) { "Sua conta mudou. Abra o conteúdo novamente." }
        remoteRemaining = response.getDouble("remainingSeconds")
    }
}
