/*
 * Returns null for any argument, so all lazy items share one content type.
 */
package br.garneza.player

internal object LiveScreenNullContentType : Function1<Any, kotlin.Nothing?> {
    override fun invoke(it: Any) = null

}
