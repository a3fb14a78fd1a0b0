package ink.zhaoshimuna.music.ui

import ink.zhaoshimuna.music.data.PlaylistSummary

internal class SearchPlaylistsContentType(
    private val items: List<PlaylistSummary>,
) : (Int) -> Any? {
    // Looks up the item but gives no content type for it.
    override fun invoke(index: Int): Any? {
        // Indexing still throws when index falls outside the list, even though the result is
        // unused.
        items[index]
        return null
    }
}
