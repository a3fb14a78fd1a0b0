package ink.zhaoshimuna.music

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import ink.zhaoshimuna.music.playback.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The Robolectric host's part, shared by the tests and the start example: what Android does to start
 * the app (create PlaybackService and hand its binder to the bind call, then launch MainActivity),
 * stepping the main looper while ExoPlayer, OkHttp and the stand-in run on their own threads, and
 * reading the texts on screen.
 */
class AppHost(private val compose: ComposeTestRule) : AutoCloseable {
    private val service = Robolectric.buildService(PlaybackService::class.java).create()
    val scenario: ActivityScenario<MainActivity>

    init {
        val app = RuntimeEnvironment.getApplication()
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Steps the main looper and Compose's clock, with a little real time, until done() holds. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            compose.mainClock.advanceTimeBy(10) // Compose's clock: effects' delays, animations
            Thread.sleep(2)
            if (done()) return
        }
        throw AssertionError("timed out waiting for $what; on screen: ${texts()}")
    }

    fun waitForText(text: String, timeoutMs: Long = 15_000) = waitUntil("\"$text\"", timeoutMs) { text in texts() }

    /** Every text and content description on screen, in tree order (dialogs and sheets included). */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { out += it }
            node.config.getOrNull(SemanticsProperties.Text)?.let { out += it.map { t -> t.text } }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    /** The system back key. */
    fun pressBack() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    override fun close() {
        scenario.close()
        service.destroy()
    }
}
