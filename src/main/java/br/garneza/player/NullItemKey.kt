/*
 * Key function that ignores its argument and always returns null.
 */
package br.garneza.player

object NullItemKey : (Any?) -> Any? {
    override fun invoke(ignored: Any?): Any? = null
}
