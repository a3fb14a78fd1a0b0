package ink.zhaoshimuna.music.ui

import ink.zhaoshimuna.music.data.PlaylistSummary

internal class SearchPlaylistsKey(
    private val key: (Int, PlaylistSummary) -> Any,
    private val items: List<PlaylistSummary>,
) : (Int) -> Any {
    /**
     * Derives the key from the index and items[p1]. p1 must be within items.
     */
    override fun invoke(
        p1: Int,
    ): Any = key(p1, items[p1])
}
