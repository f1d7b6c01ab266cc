/*
 * Turns an item index into a key by applying key to items[index].
 */
package br.garneza.player

private class LiveScreenSecondRowKey(
    val key: (Any) -> Any,
    val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])

}
