/*
 * Draws one song row in a lazy list and marks it current when its id matches the playing song. Its
 * click handler is a remembered PlayQueueItem that plays the song from the queue and then closes
 * the panel.
 */
package ink.zhaoshimuna.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ink.zhaoshimuna.music.data.Song
import ink.zhaoshimuna.music.playback.PlayerController

@Composable
fun LazyItemScope.SongListEntry(
    items: List<Song>,
    currentSong: Song?,
    index: Int,
    controller: PlayerController,
    queue: State<List<Song>>,
    showQueue: MutableState<Boolean>,
) {
    val song = items[index]
    // Compares ids, not whole objects; a null currentSong marks no row.
    val isCurrent = currentSong != null && song.id == currentSong.id
    // controller、queue 或 song 变化时重建点击回调。
    val playOnClick = remember(controller, queue, song) { PlayQueueItem(controller, song, queue, showQueue) }
    SongRow(song, isCurrent, playOnClick)
}
