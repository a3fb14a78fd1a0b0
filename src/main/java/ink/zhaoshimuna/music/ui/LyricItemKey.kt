/*
 * Builds an item's key by passing both the index and its item to the supplied function.
 */
package ink.zhaoshimuna.music.ui

class LyricItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
