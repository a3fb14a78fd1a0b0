/*
 * Shows one playlist's detail screen: it loads the playlist summary and tracks off the main thread
 * into remembered Compose state, then draws a header, a play-all button and a song list from that
 * state. A LaunchedEffect keyed on playlistId does the load and fills title, cover, meta, count
 * and songs as it goes, and its finally block clears the loading flag whether the load succeeds or
 * fails. Playback goes through the PlayerController: its queue and currentIndex flows mark the
 * playing row, and each tap hands the current song list and a start index to playQueue.
 */
package ink.zhaoshimuna.music.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ink.zhaoshimuna.music.data.CoverImage
import ink.zhaoshimuna.music.data.NeteaseApi
import ink.zhaoshimuna.music.data.Song
import ink.zhaoshimuna.music.playback.PlayerController

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 歌单详情：封面 / 标题 / 先显示 firstTracks，再按全量 trackIds 补全 */
@Composable
fun PlaylistScreen(playlistId: Long, controller: PlayerController, onBack: () -> Unit) {
    // Only the load effect below writes this screen state; the UI only reads it, so each write
    // recomposes the affected parts.
    var title by remember { mutableStateOf("") }
    var cover by remember { mutableStateOf("") }
    var meta by remember { mutableStateOf("") }
    var songs by remember { mutableStateOf<List<Song>>(emptyList()) }
    var totalCount by remember { mutableStateOf(0) }
    // Starts true so the spinner shows from the first frame until the finally block sets it false.
    var loadingFull by remember { mutableStateOf(true) }
    // When this is non-null, the message replaces the whole list area.
    var error by remember { mutableStateOf<String?>(null) }

    val queue by controller.queue.collectAsState()
    val currentIndex by controller.currentIndex.collectAsState()
    // getOrNull gives null when the queue is empty or the index is out of range (for example -1),
    // so no row is marked as playing.
    val currentSongId = queue.getOrNull(currentIndex)?.id

    // Because the effect is keyed on playlistId, a new id cancels the running load and starts a
    // new one.
    LaunchedEffect(playlistId) {
        try {
            // The network call runs on Dispatchers.IO, and the state writes that follow happen
            // back on the effect's own context.
            val detail = withContext(Dispatchers.IO) { NeteaseApi.playlistDetail(playlistId) }
            title = detail.summary.name
            cover = detail.summary.picUrl
            totalCount = detail.summary.trackCount
            // With creator "A" and a positive playCount, meta is "by A" followed by " · ▶" and the
            // formatted count. A blank creator makes it start with " · ▶". With neither value,
            // meta stays empty and the line at 117 is hidden.
            meta = buildString {
                if (detail.summary.creator.isNotBlank()) append("by ${detail.summary.creator}")
                if (detail.summary.playCount > 0) append(" · ▶${formatPlayCount(detail.summary.playCount)}")
            }
            // 先显示 firstTracks，再用 trackIds 补全
            songs = detail.firstTracks
            // The second request runs only when there are more ids than first tracks: 20 tracks
            // with 150 ids calls songsByIds, while 20 with 20 skips it.
            if (detail.trackIds.size > detail.firstTracks.size) {
                val full = withContext(Dispatchers.IO) { NeteaseApi.songsByIds(detail.trackIds) }
                // An empty result keeps the first tracks rather than clearing the list.
                if (full.isNotEmpty()) songs = full
            }
        } catch (e: CancellationException) {
            // A new playlistId or leaving the screen cancels the load; that is no failure.
            throw e
        } catch (e: Exception) {
            // A null message is concatenated as the text "null".
            error = "歌单加载失败：" + e.message
        } finally {
            loadingFull = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        // 顶栏
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
            Text("歌单", style = MaterialTheme.typography.titleMedium)
        }

        // Returning early from the Column skips the list, but the top bar and its back button
        // still show.
        if (error != null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(error!!, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            return@Column
        }

        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    CoverImage(
                        url = cover,
                        Modifier.size(110.dp).clip(RoundedCornerShape(10.dp)),
                        contentDescription = title,
                    )
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        // Shows the placeholder until the detail sets a non-blank title.
                        Text(title.ifBlank { "加载中…" }, style = MaterialTheme.typography.titleLarge, maxLines = 3, overflow = TextOverflow.Ellipsis)
                        if (meta.isNotBlank()) Text(meta, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 6.dp))
                        // The count comes from the summary's trackCount, not songs.size, so it can
                        // show the full total while only the first tracks are listed.
                        Text("共 $totalCount 首", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Starts at index 0 with whatever list is shown at that moment, which is only
                    // the first tracks if the full list has not arrived yet.
                    Button(onClick = { if (songs.isNotEmpty()) controller.playQueue(songs, 0) }, enabled = songs.isNotEmpty()) {
                        Icon(Icons.Default.PlayArrow, contentDescription = null)
                        Text("播放全部")
                    }
                    if (loadingFull) {
                        Spacer(Modifier.width(12.dp))
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Text(" 正在加载全部歌曲…", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            // Keying rows by song id keeps their identity when firstTracks is swapped for the full
            // list, and LazyColumn requires these keys to be unique. A tap passes the whole list
            // plus the row's index, so the queue continues from that song.
            itemsIndexed(songs, key = { _, s -> s.id }) { index, song ->
                SongRow(song, playing = currentSongId == song.id) { controller.playQueue(songs, index) }
            }
            item { Spacer(Modifier.height(88.dp)) }
        }
    }
}
