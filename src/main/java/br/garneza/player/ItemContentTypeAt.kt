/*
 * Adapts a per-item content-type function into an index-based lookup over the items.
 */
package br.garneza.player

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
