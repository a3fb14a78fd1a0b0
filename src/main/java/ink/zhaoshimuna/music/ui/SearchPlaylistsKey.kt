package ink.zhaoshimuna.music.ui

import ink.zhaoshimuna.music.data.PlaylistSummary

internal class SearchPlaylistsKey(
    private val key: (Int, PlaylistSummary) -> Any,
    private val items: List<PlaylistSummary>,
) : (Int) -> Any {
    /**
     * Derives the key from the index and items[index]. index must be within items.
     */
    override fun invoke(
        index: Int,
    ): Any = key(index, items[index])
}
