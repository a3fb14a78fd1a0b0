package ink.zhaoshimuna.music

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example (README's start command, not part of the test run): launches MainActivity against
 * the music service set by -Dnetease.api, waits until Home has loaded and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AppHost(compose).use { host ->
            host.waitForText("推荐歌单")
            host.waitUntil("playlists") { host.texts().size > 8 }
            println("=== MainActivity, Home ===")
            host.texts().forEach(::println)
        }
    }
}
