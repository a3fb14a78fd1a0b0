/*
 * Composes one song row in the search results. It looks up the song by index and marks the row
 * current when its id matches the playing song's id. A click plays the search queue starting from
 * that index.
 */
package ink.zhaoshimuna.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ink.zhaoshimuna.music.data.Song
import ink.zhaoshimuna.music.playback.PlayerController

internal class SearchSongsItem(
    private val items: List<Song>,
    private val currentSongId: Long?,
    private val controller: PlayerController,
    private val songs: MutableState<List<Song>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ): Unit {
        val song = items[index]
        // When currentSongId is null, no row is highlighted.
        val isCurrent = currentSongId != null && song.id == currentSongId
        // The lambda is keyed only on controller and index. Because songs is read through its
        // MutableState at click time, a list that has since grown still reaches the queue without
        // new keys.
        val onClick = remember(controller, index) {
            {
                // The queue is songs.value at click time, not items, starting at index. Both lists
                // must keep the same order.
                controller.playQueue(songs.value, index)
            }
        }
        SongRow(
            song, isCurrent, onClick
        )
    }
}
