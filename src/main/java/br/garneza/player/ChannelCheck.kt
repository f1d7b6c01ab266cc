/*
 * Holds one channel's validation status and reason, stamped with the current time unless one is
 * given.
 */
package br.garneza.player

data class ChannelCheck(
    val status: String,
    val reason: String,
    val checkedAt: Long = System.currentTimeMillis()
)
