/*
 * Maps any in-range lyric index to a null content type; an out-of-range index throws.
 */
package ink.zhaoshimuna.music.ui

class LyricItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i] // 仅访问一次以触发越界检查
        return null
    }
}
