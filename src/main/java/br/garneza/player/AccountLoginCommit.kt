/*
 * Runs commit as a child job of owner, so cancelling the caller stops only the wait.
 */
package br.garneza.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun <T> commitAccountLogin(
    owner: CoroutineScope,
    commit: suspend () -> T,
): T = owner.async {
    commit()
}.await()
