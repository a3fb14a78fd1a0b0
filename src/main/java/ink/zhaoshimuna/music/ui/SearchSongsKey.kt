package ink.zhaoshimuna.music.ui

import ink.zhaoshimuna.music.data.Song

internal class SearchSongsKey(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    /**
     * Derives the key from the index and items[index]. index must be within items.
     */
    override fun invoke(
        index: Int,
    ): Any = key(index, items[index])
}
