package ink.zhaoshimuna.music.ui

import ink.zhaoshimuna.music.data.Song

internal class SearchSongsKey(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    /**
     * Derives the key from the index and items[p1]. p1 must be within items.
     */
    override fun invoke(
        p1: Int,
    ): Any = key(p1, items[p1])
}
