/*
 * Shows the queue heading with the live song count, for example 队列 (3).
 */
package ink.zhaoshimuna.music.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ink.zhaoshimuna.music.data.Song

@Composable
fun RowScope.QueueCountLabel(queue: State<List<Song>>) {
    // Reading queue.value here recomposes the label when the queue changes.
    Text("队列 (${queue.value.size})")
}
