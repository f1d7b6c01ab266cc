/*
 * Adapts Compose key events to a handler that takes Android KeyEvent, unwrapping nativeKeyEvent
 * and reading the State on every event so the latest handler answers.
 */
package br.garneza.player

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent

/** Repassa eventos de teclado ao handler atual do player. */
internal class VideoKeyHandler(
    private val keyHandler: State<(AndroidKeyEvent) -> Boolean>,
) : Function1<KeyEvent, Boolean> {

    override fun invoke(event: KeyEvent): Boolean {
        return onKey(event.nativeKeyEvent)
    }
   fun onKey(e: AndroidKeyEvent): Boolean = keyHandler.value.invoke(e)
}
