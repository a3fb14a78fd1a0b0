/*
 * Hosts the player behind a media session that any controller connecting to this service receives.
 * onCreate builds an ExoPlayer whose data sources pass through a resolving step: when an item is
 * opened, its URI is swapped for a direct stream URL fetched from NeteaseApi. The player is then
 * wrapped in the single MediaSession, which is the state shared by the other callbacks and is
 * released in onDestroy.
 */
package ink.zhaoshimuna.music.playback

import android.content.Intent
import android.net.Uri

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import ink.zhaoshimuna.music.data.NeteaseApi

import java.io.IOException

class PlaybackService : MediaSessionService() {

    private var mediaSession: MediaSession? = null

    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()

        // 播放时才现取直链。
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Android) ZsmnMusic/1.0")
            .setAllowCrossProtocolRedirects(true)

        val resolving = ResolvingDataSource.Factory(http) { spec ->
            val id = spec.uri.getQueryParameter("id")
                ?: throw IOException("missing song id")
            val url = try {
                NeteaseApi.resolvePlayUrl(id.toLong())
            } catch (e: Exception) {
                throw IOException("resolve failed: ${e.message}", e)
            }
                // 免登录取不到可播直链 -> 可判定的错误，
                // 让控制器跳过当前播下一首，而不是死等。
                ?: throw IOException("UNPLAYABLE: song $id not available without login")
            // withUri replaces only the URI and keeps the rest of the spec, such as its position
            // and length.
            spec.withUri(Uri.parse(url))
        }

        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(resolving))
            .build()

        mediaSession = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        mediaSession

    // 滑走任务时：没在播就停服务；正在播放则保持后台继续播。
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player
        // Only a player that is not set to play stops the service; during playback the service
        // keeps running after the task is swiped away.
        if (player != null && !player.playWhenReady) stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // The player is released before the session that wraps it, and the field is cleared so
        // onGetSession returns null afterwards.
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }
}
