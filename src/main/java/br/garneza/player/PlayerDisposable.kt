/*
 * Tears down playback when its Compose effect leaves. It clears the watching flag and samples the
 * mobile ad clock or the TV trial with playing set to false, then persists that state in a
 * coroutine. It then runs the latest save, detaches the listener, releases the player, and undoes
 * the screen-on flag and the mobile orientation lock. The save runs before release, so it still
 * sees a live player.
 */
package br.garneza.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PlayerDisposable(
    private val store: CatalogStore,
    private val player: ExoPlayer,
    private val listener: PlayerListener,
    private val activity: Activity?,
    private val owner: String,
    private val latestSave: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        store.isWatching = false
        if (!BuildConfig.TV) {
            store.mobileAds.sample(false, store.premium)
            CoroutineScope(Dispatchers.Main.immediate).launch { store.mobileAds.persist() }
        }
        if (BuildConfig.TV) {
            store.tvTrial.sample(false, store.premium)
            // This scope is not tied to the composition, so persisting and refreshing go on after
            // dispose returns. A refresh only happens while the cloud owner still matches, and any
            // refresh failure is caught and dropped.
            CoroutineScope(Dispatchers.IO).launch {
                store.tvTrial.persist()
                runCatching { if (store.cloud.owner == owner) store.tvTrial.refresh(store.cloud, store.deviceID) }
            }
        }
        latestSave.value()
        player.removeListener(listener)
        player.release()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (!BuildConfig.TV) activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
