/*
 * Gives every song row a null content type, though reading items[index] still throws for an
 * out-of-range index.
 */
package ink.zhaoshimuna.music.ui

import ink.zhaoshimuna.music.data.Song

internal class SearchSongsContentType(
    private val items: List<Song>,
) : (Int) -> Any? {
    // 未指定 contentType，统一返回 null
    override fun invoke(
        index: Int,
    ): Any? {
        items[index]
        return null
    }
}
