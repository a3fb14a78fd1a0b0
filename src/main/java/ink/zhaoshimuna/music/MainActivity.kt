/*
 * Builds one PlayerController per activity instance from the application context and connects it
 * before composing AppRoot with it. It releases the controller when the activity is destroyed, so
 * each recreation of the activity pairs one connect with one release.
 */
package ink.zhaoshimuna.music

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ink.zhaoshimuna.music.playback.PlayerController
import ink.zhaoshimuna.music.ui.AppRoot

/** 启动页：建好播放控制器并连上 PlaybackService，界面交给 AppRoot。 */
class MainActivity : ComponentActivity() {

    private lateinit var controller: PlayerController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller = PlayerController(applicationContext)
        controller.connect(applicationContext)
        setContent { AppRoot(controller) }
    }

    override fun onDestroy() {
        controller.release()
        super.onDestroy()
    }
}
