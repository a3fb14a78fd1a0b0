/*
 * The lookup happens on each click, so the song's position in the queue at that moment is used.
 */
package ink.zhaoshimuna.music.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ink.zhaoshimuna.music.data.Song
import ink.zhaoshimuna.music.playback.PlayerController

/** 点击队列中的歌曲：切到该首并关闭队列面板。 */
class PlayQueueItem(
    private val controller: PlayerController,
    private val song: Song,
    private val queue: State<List<Song>>,
    private val showQueue: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // indexOf finds the first equal song; if the song is gone it returns -1, and that value
        // goes to playAt as is.
        controller.playAt(queue.value.indexOf(song))
        showQueue.value = false
    }
}
