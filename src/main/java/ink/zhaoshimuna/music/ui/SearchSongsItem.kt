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
        p1: LazyItemScope,
        p2: Int,
    ): Unit {
        val song = items[p2]
        // A null currentSongId never marks any row as current.
        val isCurrent = currentSongId != null && song.id == currentSongId
        val onClick = remember(controller, p2) {
            {
                // The queue is songs.value at click time, not items, starting at p2. Both lists
                // must keep the same order.
                controller.playQueue(songs.value, p2)
            }
        }
        SongRow(
            song, isCurrent, onClick
        )
    }
}
