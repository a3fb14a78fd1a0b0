/*
 * Renders the now-playing screen and a standalone lyrics screen, both driven by state flows
 * collected from PlayerController. PlayerScreen finds the current song by indexing the queue with
 * currentIndex. It then shows the song's cover or LyricView, a progress slider, transport buttons
 * and a bottom sheet listing the queue. LyricView loads raw lyrics on the IO dispatcher once per
 * song id, parses them with LrcParser and scrolls so the line for the current playback position
 * stays in view. User actions go back to the player through controller calls such as seekTo,
 * togglePlay, previous and next.
 */
package ink.zhaoshimuna.music.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Icon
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
import ink.zhaoshimuna.music.data.LrcLine
import ink.zhaoshimuna.music.data.LrcParser
import ink.zhaoshimuna.music.data.Song
import ink.zhaoshimuna.music.playback.PlayerController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(controller: PlayerController, onBack: () -> Unit) {
    // The queue is kept as the State object itself rather than a delegated value, so it can be
    // handed whole to QueueCountLabel and SongListEntry.
    val queue = controller.queue.collectAsState()
    val currentIndex by controller.currentIndex.collectAsState()
    val isPlaying by controller.isPlaying.collectAsState()
    val positionMs by controller.positionMs.collectAsState()
    val durationMs by controller.durationMs.collectAsState()

    // getOrNull turns an empty queue or an out-of-range index, such as -1, into null, and that
    // case shows the placeholder text below instead of crashing.
    val song = queue.value.getOrNull(currentIndex)
    // This is plain remembered state, so each time this screen enters composition it starts on the
    // cover.
    var showLyrics by remember { mutableStateOf(false) }

    // This is kept as a MutableState object rather than delegated, because SongListEntry receives
    // it directly.
    val showQueue = remember { mutableStateOf(false) }

    // 拖动进度时的临时位置（真正 seek 在松手瞬间）
    var seekPos by remember { mutableStateOf<Float?>(null) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "返回") }
            Text("正在播放", style = MaterialTheme.typography.titleMedium)
        }

        if (song == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("还没有在播的歌，先去挑一首吧", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Leaves the Column lambda early, so nothing below it that depends on a non-null song
            // is composed.
            return@Column
        }

        // 封面 / 歌词切换
        Box(
            Modifier.fillMaxWidth().weight(1f).padding(horizontal = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (showLyrics) {
                LyricView(songId = song.id, positionMs = positionMs)
            } else {
                // Tapping the cover switches to lyrics. The way back to the cover is the text
                // button in the control row.
                CoverImage(
                    url = song.picUrl,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(16.dp)).clickable { showLyrics = true },
                    contentDescription = song.name,
                )
            }
        }

        Column(Modifier.padding(horizontal = 24.dp)) {
            Text(song.name, style = MaterialTheme.typography.headlineSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Joins the artists with an optional note that is appended only when fee equals 1.
            Text(
                buildString {
                    append(song.artists)
                    if (song.fee == 1) append(" · VIP 歌曲，免登录可能不可播")
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            Spacer(Modifier.height(8.dp))
            // While the user drags the slider, the dragged position is shown instead of the
            // player's, so the thumb does not jump back on each position update.
            val shownPos = (seekPos?.toLong()) ?: positionMs
            // Dividing by durationMs is guarded, so an unknown duration of 0 shows an empty bar.
            // coerceIn keeps a reported position past the end at 1.
            val progress = if (durationMs > 0) (shownPos.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
            // Example: with durationMs = 200000, dragging to 0.25 sets seekPos to 50000. Releasing
            // calls seekTo(50000) and clears seekPos, so the display follows positionMs again.
            Slider(
                value = progress,
                onValueChange = { seekPos = it * durationMs },
                onValueChangeFinished = { seekPos?.let { controller.seekTo(it.toLong()) }; seekPos = null },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(shownPos.formatDuration(), style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.weight(1f))
                // Until the player reports a positive duration, the label falls back to the
                // duration stored on the song.
                Text((if (durationMs > 0) durationMs else song.durationMs).formatDuration(), style = MaterialTheme.typography.bodySmall)
            }

            // 播放键放大，上/下首分列两侧
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { showLyrics = !showLyrics }) { Text(if (showLyrics) "封面" else "歌词") }
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { controller.previous() }, modifier = Modifier.size(52.dp)) { Icon(Icons.Filled.SkipPrevious, "上一首", Modifier.size(36.dp)) }
                // RoundedCornerShape(50) gives 50 percent corners, so the enlarged play button is
                // clipped to a circle.
                IconButton(onClick = { controller.togglePlay() }, modifier = Modifier.size(68.dp).clip(RoundedCornerShape(50))) {
                    Icon(
                        if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (isPlaying) "暂停" else "播放",
                        modifier = Modifier.size(46.dp),
                        tint = AccentRed,
                    )
                }
                IconButton(onClick = { controller.next() }, modifier = Modifier.size(52.dp)) { Icon(Icons.Filled.SkipNext, "下一首", Modifier.size(36.dp)) }
                Spacer(Modifier.weight(1f))
                // 打开当前播放队列
                TextButton(onClick = { showQueue.value = true }) { QueueCountLabel(queue) }
            }

            Spacer(Modifier.height(10.dp))
        }
    }

    // 播放队列面板
    if (showQueue.value) {
        // Dismissing the sheet only clears showQueue. The sheet is composed outside the Column, so
        // it overlays the whole screen.
        ModalBottomSheet(onDismissRequest = { showQueue.value = false }) {
            Text("播放队列", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            LazyColumn(Modifier.fillMaxWidth()) {
                // Items are keyed by song id, so ids in the queue must be distinct, because
                // LazyColumn rejects duplicate keys.
                itemsIndexed(queue.value, key = { _, it -> it.id }) { i, _ ->
                    SongListEntry(queue.value, song, i, controller, queue, showQueue)
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
private fun LyricView(songId: Long, positionMs: Long) {
    // Both values are remembered with songId as the key, so a song change resets them to the
    // empty, not-loaded state.
    var lines by remember(songId) { mutableStateOf<List<LrcLine>>(emptyList()) }
    var loaded by remember(songId) { mutableStateOf(false) }
    // Keying the effect on songId cancels an unfinished fetch for the previous song when the song
    // changes.
    LaunchedEffect(songId) {
        loaded = false
        lines = try {
            val raw = withContext(Dispatchers.IO) { fetchLyricRaw(songId) }
            // Lines with blank text are dropped, so a file with only timestamps ends up as "no
            // lyrics".
            LrcParser.parse(raw).filter { it.text.isNotBlank() }
        } catch (_: Exception) { emptyList() }
        loaded = true
    }
    // Gives three display states in order: loading, empty result, then the scrolling list.
    if (!loaded) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("歌词加载中…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    if (lines.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("暂无歌词", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    val listState = rememberLazyListState()
    // The current index is recomputed on every position update. A negative value skips the scroll
    // in the effect below.
    val cur = LrcParser.currentIndex(lines, positionMs)
    // The effect reruns only when the line index changes, not on every position tick, and a new
    // run cancels an animation still in progress.
    LaunchedEffect(cur) { if (cur >= 0) listState.animateScrollToItem(cur) }
    // 上下各留半屏空白，让当前行能滚到中间
    BoxWithConstraints(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(vertical = maxHeight / 2),
        ) {
            // Each row receives the full list and the current index, so LyricLineItem can style
            // row i relative to the active line.
            itemsIndexed(lines) { i, _ -> LyricLineItem(lines, cur, i) }
        }
    }
}

/** 歌词页：当前歌曲的滚动歌词；没有在播的歌时只留顶栏。 */
@Composable
fun LyricsScreen(controller: PlayerController, onBack: () -> Unit) {
    // Collects the same controller flows as PlayerScreen, but here the queue is delegated because
    // it is only read.
    val queue by controller.queue.collectAsState()
    val currentIndex by controller.currentIndex.collectAsState()
    val positionMs by controller.positionMs.collectAsState()
    val song = queue.getOrNull(currentIndex)
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "返回") }
            // When nothing is playing, the title falls back to the generic lyrics label.
            Text(song?.name ?: "歌词", style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // LyricView is keyed internally by song id, so switching tracks reloads the lyrics while
        // this screen stays open.
        if (song != null) LyricView(songId = song.id, positionMs = positionMs)
    }
}
