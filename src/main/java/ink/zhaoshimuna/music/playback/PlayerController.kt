/*
 * Bridges the UI to PlaybackService through a MediaController that is built asynchronously. It
 * mirrors the queue, current index, play state, position and duration into state flows and posts
 * user notices. connect must run first; until its future completes, controller is null, so
 * playQueue posts a notice and the other commands do nothing. Player events reach the listener,
 * while position comes from a 500 ms polling loop. On a playback error the listener skips ahead,
 * and consecutiveErrors limits those skips to the queue size. release cancels polling and frees
 * the controller, which lets connect run again.
 */
package ink.zhaoshimuna.music.playback

import android.content.ComponentName
import android.content.Context
import android.net.Uri

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

import ink.zhaoshimuna.music.data.Song

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 连接 PlaybackService，并持有播放队列。逐首用“可判定错误”换播。
 */
class PlayerController(context: Context) {

    // 主线程作用域，驱动轮询与 UI 状态。
    private val scope = CoroutineScope(Dispatchers.Main)

    // 当前队列 & 正在播第几首。
    val queue = MutableStateFlow<List<Song>>(emptyList())
    /**
     * -1 means nothing is selected, and currentSong then returns null.
     */
    val currentIndex = MutableStateFlow(-1)

    val isPlaying = MutableStateFlow(false)
    val positionMs = MutableStateFlow(0L)
    val durationMs = MutableStateFlow(0L)

    // 给用户看的提示。
    val notice = MutableStateFlow<String?>(null)

    /** 提示已展示完，清掉。 */
    fun noticeShown() {
        notice.value = null
    }

    /**
     * getOrNull returns null for -1 or for any index past the end of the queue.
     */
    val currentSong: Song? get() = queue.value.getOrNull(currentIndex.value)

    // 连续播放失败次数：到达队列长度说明整队无可播，停止换播免死循环。
    private var consecutiveErrors = 0

    private var controller: MediaController? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var pollJob: Job? = null

    // 事件监听：换歌/播放状态变化/出错时触发。
    private val listener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Reading the controller's index keeps currentIndex in step with the playing item,
            // including after auto-advance and after error skips.
            controller?.let { currentIndex.value = it.currentMediaItemIndex }
        }

        override fun onIsPlayingChanged(playing: Boolean) {
            isPlaying.value = playing
            // 真正播起来了，清零失败计数（换歌本身不算：跳过失败的歌也是换歌）。
            if (playing) consecutiveErrors = 0
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // An unknown duration is negative and is stored as 0.
            controller?.let { durationMs.value = it.duration.coerceAtLeast(0) }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Errors that arrive before a controller is attached are ignored and not counted.
            val c = controller ?: return
            consecutiveErrors++
            val total = queue.value.size
            // The counter only resets when a song plays or on a new play request, so reaching the
            // queue size means every attempt in a row failed. With 3 songs and 3 errors, playback pauses
            // instead of skipping again.
            if (total <= 0 || consecutiveErrors >= total) {
                notice.value = "当前队列歌曲均不可播（免登录限制），换个歌单试试"
                c.pause()
                return
            }
            val name = currentSong?.name.orEmpty()
            notice.value = "《$name》免登录不可播（VIP/版权受限），已跳过"
            // Skipping only goes forward. An error on the last item pauses playback even when
            // earlier songs were never tried. prepare is called because an error leaves the player
            // idle.
            if (c.hasNextMediaItem()) {
                c.seekToNextMediaItem()
                c.prepare()
                c.play()
            } else {
                c.pause()
            }
        }
    }

    fun connect(appContext: Context) {
        // A repeated call does nothing while a connection is pending or established. release
        // clears the future so connect can run again.
        if (controllerFuture != null) return
        val token = SessionToken(
            appContext,
            ComponentName(appContext, PlaybackService::class.java)
        )
        val future = MediaController.Builder(appContext, token).buildAsync()
        controllerFuture = future
        // The controller is stored only after the listener is attached, so no event is missed.
        // future.get throws if the connection failed, and that failure becomes a notice.
        future.addListener({
            try {
                val c = future.get()
                c.addListener(listener)
                controller = c
                startPolling()
            } catch (e: Exception) {
                notice.value = "播放服务连接失败：${e.message}"
            }
        }, MoreExecutors.directExecutor())
    }

    // 定时刷进度（Media3 不主动推）。
    private fun startPolling() {
        // The previous loop is cancelled first so repeated calls never run two loops.
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive) {
                controller?.let { c ->
                    // 空闲时不刷新；位置/时长可能为负，取不小于 0。
                    if (c.playbackState != Player.STATE_IDLE) {
                        positionMs.value = c.currentPosition.coerceAtLeast(0)
                        durationMs.value = c.duration.coerceAtLeast(0)
                    }
                }
                delay(500)
            }
        }
    }

    /** 用 songs 整队替换并从 index 开始播放。 */
    fun playQueue(songs: List<Song>, index: Int) {
        // An empty list or an out-of-range index is ignored silently. For example, index 3 with 3
        // songs returns here.
        if (songs.isEmpty() || index !in songs.indices) return
        val c = controller ?: run {
            notice.value = "播放器尚未就绪，请稍候重试"
            return
        }
        queue.value = songs
        currentIndex.value = index
        consecutiveErrors = 0
        // This replaces the whole playlist and starts the chosen item at position 0.
        c.setMediaItems(songs.map { it.toMediaItem() }, index, 0L)
        c.prepare()
        c.play()
    }

    /** 播指定下标。 */
    fun playAt(index: Int) {
        val c = controller ?: return
        if (index !in queue.value.indices) return
        consecutiveErrors = 0
        // This jumps to the start of the queued item at index.
        c.seekToDefaultPosition(index)
        c.prepare()
        c.play()
    }

    fun togglePlay() {
        val c = controller ?: return
        // prepare before play restarts a player left idle, for example after an error pause.
        if (c.isPlaying) c.pause() else { c.prepare(); c.play() }
    }

    fun next() {
        // Neither next nor previous resets consecutiveErrors, and both do nothing at the ends of
        // the queue.
        controller?.let { if (it.hasNextMediaItem()) { it.seekToNextMediaItem(); it.play() } }
    }

    fun previous() {
        controller?.let { if (it.hasPreviousMediaItem()) { it.seekToPreviousMediaItem(); it.play() } }
    }

    fun seekTo(ms: Long) {
        controller?.seekTo(ms.coerceAtLeast(0L))
        // The flow is updated at once so the UI does not wait up to 500 ms for the next poll.
        positionMs.value = ms
    }

    fun release() {
        pollJob?.cancel()
        // releaseFuture releases the controller if it is connected, or cancels a pending
        // connection.
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controller = null
        controllerFuture = null
    }

    private fun Song.toMediaItem(): MediaItem {
        val meta = MediaMetadata.Builder()
            .setTitle(name)
            .setArtist(artists)
            .setAlbumTitle(album)
        if (picUrl.isNotBlank()) meta.setArtworkUri(Uri.parse(picUrl))
        // 自定义 scheme：service 端 ResolvingDataSource 拦截它、按 id 现取直链。
        val uri = "netease://song?id=$id"
        return MediaItem.Builder()
            .setMediaId(id.toString())
            .setUri(uri)
            .setMediaMetadata(meta.build())
            .build()
    }
}
