/*
 * Renders one playlist row for a lazy list index, giving it a click callback that opens that row's
 * playlist.
 */
package ink.zhaoshimuna.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ink.zhaoshimuna.music.data.PlaylistSummary

internal class SearchPlaylistsItem(
    private val items: List<PlaylistSummary>,
    private val onOpenPlaylist: (PlaylistSummary) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on both callback and item, so the same lambda is reused across recompositions and
        // rebuilt only when either changes.
        val onClick = remember(onOpenPlaylist, item) {
            { onOpenPlaylist(item) }
        }
        PlaylistRow(item, onClick)
    }
}
