/*
 * Drives the whole app through Compose semantics under Robolectric. Each test starts from
 * MainActivity via AppHost and waits for Home. It then taps texts, content descriptions or nodes
 * found by their actions, and polls host.texts() until the expected screen text appears. Helpers
 * cover opening a playlist, starting playback, the unlabelled mini-player buttons and reading the
 * colour a text is drawn in.
 */
package ink.zhaoshimuna.music

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import ink.zhaoshimuna.music.ui.AccentRed
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** One test a job, run from MainActivity against the stand-in music service (stubs/). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedShadowAudioTrack::class])
class AppTest {
    /**
     * An empty rule launches no activity itself. AppHost launches MainActivity, and the rule only
     * gives access to its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var host: AppHost

    @Before
    fun start() {
        host = AppHost(compose)
        // Every test begins once Home shows the first recommended playlist.
        host.waitForText("晴川全集")
    }

    @After
    fun stop() = host.close()

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    private fun tapIcon(description: String) = compose.onNodeWithContentDescription(description).performClick()

    private fun texts() = host.texts()

    /** Opens a playlist from Home and waits for its songs. */
    private fun openPlaylist(name: String, firstSong: String) {
        host.waitForText("晴川全集") // Home loads again each time it is shown
        // Finds the single node with a scroll-to-node action, Home's list, and scrolls until the
        // named row is composed, since off-screen rows are not in the tree.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name))
        tap(name)
        host.waitForText(firstSong)
    }

    /** Plays a playlist from its first song and opens the player from the mini player. */
    private fun playAllAndOpenPlayer(name: String, first: String, artists: String) {
        openPlaylist(name, first)
        tap("播放全部")
        // The play/pause description is 暂停 only while playing, so its presence means the song has
        // started.
        host.waitUntil("$first to play") { "暂停" in texts() }
        miniPlayer(first, artists).performClick()
        host.waitForText("正在播放")
    }

    /** The mini player: the clickable row that shows the song's name and its artists. */
    private fun miniPlayer(name: String, artists: String) = compose.onNode(hasText(name) and hasText(artists) and hasClickAction())

    /** The mini player's button beside its play/pause button (previous -1, next +1); they have no label. */
    private fun tapBesidePlayPause(offset: Int) {
        val playPause = compose.onNodeWithContentDescription("暂停").fetchSemanticsNode()
        val siblings = playPause.parent!!.children
        // indexOfFirst plus offset picks the sibling right after (+1) or before (-1) the
        // play/pause node. An offset past either end throws.
        val target = siblings[siblings.indexOfFirst { it.id == playPause.id } + offset]
        compose.onNode(SemanticsMatcher("node ${target.id}") { it.id == target.id }).performClick()
    }

    /** The colour a line of text is drawn in. */
    private fun color(line: String) = compose.onNodeWithText(line).fetchSemanticsNode().let { node: SemanticsNode ->
        val results = mutableListOf<TextLayoutResult>()
        // Invoking GetTextLayoutResult fills results with the node's laid-out text. single()
        // requires exactly one result, and that result's style color is what was drawn.
        node.config[SemanticsActions.GetTextLayoutResult].action!!(results)
        results.single().layoutInput.style.color
    }

    private fun search(keyword: String) {
        tap("Explore")
        // Assumes the Explore tab holds exactly one editable text field.
        compose.onNode(hasSetTextAction()).performTextInput(keyword)
        tap("搜索")
    }

    @Test
    fun startShowsRecommendedPlaylistsOnHome() {
        assertTrue(texts().containsAll(listOf("推荐歌单", "晴川全集", "33 首 · ▶123.5万", "雨天听的歌", "5 首 · ▶8842")))
    }

    @Test
    fun searchSongsLoadsMoreAndPlaysFromTheTappedRow() {
        tap("Explore")
        // Tapping search with an empty field must leave the hint text in place.
        tap("搜索") // a blank keyword does nothing
        assertTrue("搜你想听的歌" in texts())
        compose.onNode(hasSetTextAction()).performTextInput("晴川")
        compose.onNode(hasSetTextAction()).performImeAction()
        host.waitForText("晨光")
        // Adding ScrollBy narrows the match to the result list, which must be the only node with
        // both actions.
        val list = compose.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollBy))
        list.performScrollToNode(hasText("加载更多"))
        tap("加载更多")
        // Both texts gone means the second page arrived and no further page is offered.
        host.waitUntil("the second page") { "加载更多" !in texts() && "加载中…" !in texts() }
        list.performScrollToNode(hasText("余晖"))
        tap("余晖")
        host.waitUntil("余晖 to play") { "暂停" in texts() }
        miniPlayer("余晖", "晴川").fetchSemanticsNode()
    }

    @Test
    fun searchPlaylistsOpensTheTappedOne() {
        search("晴川")
        host.waitForText("晨光")
        tap("歌单")
        host.waitForText("晴川全集")
        tap("晴川全集")
        host.waitForText("by 乐迷小王 · ▶123.5万")
    }

    @Test
    fun failuresShowAnErrorOrANoticeAndSystemBackPopsOneScreen() {
        val api = System.getProperty("netease.api")
        // NeteaseApi reads the property on each call, so every request from here on fails without
        // restarting the app.
        System.setProperty("netease.api", "http://127.0.0.1:1") // nothing listens there
        try {
            tap("晴川全集")
            host.waitUntil("the playlist error") { texts().any { it.startsWith("歌单加载失败：") } }
            host.pressBack()
            // Back pops one screen; Home reloads on return and fails too.
            host.waitUntil("Home's error") { texts().any { it.startsWith("推荐歌单加载失败：") } }
            host.scenario.onActivity { assertFalse(it.onBackPressedDispatcher.hasEnabledCallbacks()) } // root: back is the system's
            search("晴川")
            host.waitUntil("the search notice") { texts().any { it.startsWith("搜索失败：") } }
        } finally {
            System.setProperty("netease.api", api)
        }
    }

    @Test
    fun playlistScreenShowsItsHeaderAndFullTrackList() {
        openPlaylist("晴川全集", "晨光")
        assertTrue(texts().containsAll(listOf("晴川全集", "by 乐迷小王 · ▶123.5万", "共 33 首")))
        // Only the first 10 tracks come with the detail; the 33rd comes with the full list.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("余晖"))
        tapIcon("返回")
        host.waitForText("推荐歌单")
    }

    @Test
    fun playbackSkipsUnplayableSongsAndPausesWhenNoneCanPlay() {
        openPlaylist("雨天听的歌", "小城故事")
        tap("播放全部")
        // The first track is unplayable, so the notice names it before the next playable song
        // starts.
        host.waitUntil("the skip notice") { "《小城故事》免登录不可播（VIP/版权受限），已跳过" in texts() }
        host.waitUntil("雨巷 to play") { "暂停" in texts() }
        miniPlayer("雨巷", "晴川").fetchSemanticsNode()

        // Notices start the title with 《, so once no such text is left, the skip notice has gone.
        host.waitUntil("the notice to leave") { texts().none { it.startsWith("《") } }
        tapIcon("返回")
        openPlaylist("VIP 专享", "潮汐")
        tap("播放全部")
        // The longer timeout allows every song in this playlist to be tried and skipped before the
        // notice appears.
        host.waitForText("当前队列歌曲均不可播（免登录限制），换个歌单试试", 30_000)
        // 播放 as a button description means playback ended up paused.
        assertTrue("播放" in texts())
    }

    @Test
    fun miniPlayerShowsTheSongAndSkipsPausesAndOpensThePlayer() {
        openPlaylist("午后小憩", "小满")
        tap("小满")
        host.waitUntil("小满 to play") { "暂停" in texts() }
        tapBesidePlayPause(+1) // next: 芒种 is VIP, so it is skipped to 谷雨
        host.waitUntil("谷雨 to play") { "暂停" in texts() && runCatching { miniPlayer("谷雨", "苏小满").fetchSemanticsNode() }.isSuccess }
        tapBesidePlayPause(-1)
        // Previous from 谷雨 reaches 芒种 again, which is skipped anew, so its notice appears while
        // playback continues.
        host.waitUntil("芒种 to be skipped") { texts().any { it.startsWith("《芒种》") } && "暂停" in texts() }
        tapIcon("暂停")
        host.waitUntil("pause") { "播放" in texts() }
        miniPlayer("谷雨", "苏小满").performClick()
        host.waitForText("正在播放")
    }

    @Test
    fun playerScreenSeeksSkipsAndPlaysFromTheQueue() {
        playAllAndOpenPlayer("晴川全集", "晨光", "晴川")
        // The first song's duration is 20 s, shown as 0:20.
        assertTrue("0:20" in texts())
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        // Setting progress to 0.5 of 0:20 seeks to 0:10. 0:11 is accepted too, because playback
        // may move on a second before the check.
        host.waitUntil("the seek") { texts().any { it == "0:10" || it == "0:11" } }
        tapIcon("下一首")
        host.waitForText("远山")
        tapIcon("上一首")
        host.waitForText("晨光")
        // The queue button's label carries the queue length: all 33 tracks of the playlist.
        tap("队列 (33)")
        host.waitForText("播放队列")
        tap("风起时")
        // The sheet's title gone while 风起时 is still shown means the sheet closed after the tap.
        host.waitUntil("the queue sheet to close") { "播放队列" !in texts() && "风起时" in texts() }
    }

    @Test
    fun lyricsFollowTheSongAndShowNoneForASongWithout() {
        tap("Lyrics") // nothing is current yet: stays on Home
        assertTrue("推荐歌单" in texts())
        playAllAndOpenPlayer("晴川全集", "晨光", "晴川")
        tap("Lyrics")
        host.waitForText("天刚亮的时候")
        // The line at 4 s turns AccentRed once playback passes it. The long timeout allows for
        // real playback time.
        host.waitUntil("the line at 0:04 to be highlighted", 30_000) { color("我在窗前等风") == AccentRed }
        // By then the first line must have lost the highlight.
        assertTrue(color("天刚亮的时候") != AccentRed)

        host.pressBack()
        host.waitForText("正在播放")
        tapIcon("下一首")
        // Two skips forward from the first song reach a song without lyrics.
        tapIcon("下一首")
        host.waitForText("风起时")
        tap("歌词")
        // A song without lyrics shows 暂无歌词 instead of lines.
        host.waitForText("暂无歌词")
    }

    @Test
    fun aboutTabShowsAbout() {
        tap("About")
        host.waitForText("极简音乐（暂定）")
    }
}
