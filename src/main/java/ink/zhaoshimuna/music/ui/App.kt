/*
 * Builds the app's top-level Compose UI: a dark Material theme, a screen back stack kept in
 * remembered state, a bottom bar holding a mini player above the tabs, and a snackbar for
 * controller notices. Navigation works by replacing the list of Screen values, and the last entry
 * picks which screen composes in the scaffold body. MiniPlayer reads the queue, index and
 * play-state flows from PlayerController and emits nothing when the index has no song. Notices are
 * shown one at a time and reported back through noticeShown once the snackbar ends.
 */
package ink.zhaoshimuna.music.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.zhaoshimuna.music.data.CoverImage
import ink.zhaoshimuna.music.playback.PlayerController

val AccentRed = Color(0xFFEC4141)

/**
 * Roles not listed here keep the darkColorScheme defaults.
 */
private val AppColors = darkColorScheme(
    primary = AccentRed,
    background = Color(0xFF121212),
    onBackground = Color(0xFFF2F2F2),
    surface = Color(0xFF1C1C1C),
    onSurface = Color(0xFFF2F2F2),
    surfaceVariant = Color(0xFF2A2A2A),
    onSurfaceVariant = Color(0xFFB3B3B3),
)

@Composable
fun AppRoot(controller: PlayerController) {
    MaterialTheme(colorScheme = AppColors) {
        // Navigation back stack; the last entry is the visible screen.
        var screens by remember { mutableStateOf(listOf<Screen>(Screen.Home)) }
        // last() throws on an empty list, and the system back handler only pops when more than one
        // entry is present.
        val screen = screens.last()
        val snackbarHost = remember { SnackbarHostState() }
        val notice by controller.notice.collectAsState()
        // The effect restarts whenever notice changes. showSnackbar suspends until the snackbar is
        // dismissed, and only then is noticeShown called. A null notice shows nothing. If notice
        // changes while one is showing, the old effect is cancelled before its noticeShown runs.
        LaunchedEffect(notice) { notice?.let { snackbarHost.showSnackbar(it); controller.noticeShown() } }
        // Disabled at a single root, so a back press there is not consumed here.
        BackHandler(enabled = screens.size > 1) { screens = screens.dropLast(1) }
        Scaffold(
            bottomBar = {
                Column {
                    // Each tap appends a Player entry on top of whatever is showing.
                    MiniPlayer(controller) { screens = screens + Screen.Player }
                    NavigationBar(containerColor = Color(0xFF120E16)) {
                        // The Home, Explore and About tabs replace the whole stack with a
                        // single root, so back history is discarded when switching tabs.
                        NavigationBarItem(selected = screen == Screen.Home, onClick = { screens = listOf(Screen.Home) }, icon = { Icon(Icons.Filled.Home, null) }, label = { Text("Home") })
                        NavigationBarItem(selected = screen == Screen.Search, onClick = { screens = listOf(Screen.Search) }, icon = { Icon(Icons.Filled.LibraryMusic, null) }, label = { Text("Explore") })
                        // Unlike the other tabs, Lyrics pushes onto the stack, so back returns to
                        // the previous screen. When controller.currentSong is null, the tap does
                        // nothing. The tab shows as selected only while Lyrics is the top entry.
                        NavigationBarItem(selected = screen == Screen.Lyrics, onClick = { if (controller.currentSong != null) screens = screens + Screen.Lyrics }, icon = { Icon(Icons.Filled.QueueMusic, null) }, label = { Text("Lyrics") })
                        NavigationBarItem(selected = screen == Screen.About, onClick = { screens = listOf(Screen.About) }, icon = { Icon(Icons.Filled.Info, null) }, label = { Text("About") })
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbarHost) },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                // current is a local val so the Playlist branch can read its smart-cast id.
                when (val current = screen) {
                    // Home and Search push the playlist that was tapped.
                    Screen.Home -> HomeScreen(controller) { screens = screens + Screen.Playlist(it) }
                    Screen.Search -> SearchScreen(controller) { screens = screens + Screen.Playlist(it) }
                    // Player, Lyrics and Playlist close by popping one entry, which reveals
                    // whichever screen pushed them.
                    Screen.Player -> PlayerScreen(controller) { screens = screens.dropLast(1) }
                    Screen.Lyrics -> LyricsScreen(controller) { screens = screens.dropLast(1) }
                    Screen.About -> AboutScreen()
                    is Screen.Playlist -> PlaylistScreen(current.id, controller) { screens = screens.dropLast(1) }
                }
            }
        }
    }
}

@Composable
private fun MiniPlayer(controller: PlayerController, onClick: () -> Unit) {
    // Each flow is collected separately, so a change to any one of them recomposes the mini
    // player.
    val queue by controller.queue.collectAsState()
    val index by controller.currentIndex.collectAsState()
    val playing by controller.isPlaying.collectAsState()
    // getOrNull gives null for an empty queue or an out-of-range index. For example, with three
    // songs, an index of 3 or -1 yields null. In that case the function returns before emitting
    // anything, and the bottom bar holds only the navigation tabs.
    val song = queue.getOrNull(index) ?: return
    Row(
        modifier = Modifier.fillMaxWidth().background(Color(0xFF202020)).clickable { onClick() }.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoverImage(song.picUrl, Modifier.size(44.dp).clip(RoundedCornerShape(6.dp)), song.name)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column the width the cover and buttons leave over, so long
        // names are cut with an ellipsis instead of pushing the buttons off the row.
        Column(Modifier.weight(1f)) {
            Text(song.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(song.artists, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = { controller.previous() }) { Icon(Icons.Filled.SkipPrevious, null) }
        // Both the icon and its content description follow the playing flag, so they switch
        // together when togglePlay changes the state.
        IconButton(onClick = { controller.togglePlay() }) { Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playing) "暂停" else "播放") }
        IconButton(onClick = { controller.next() }) { Icon(Icons.Filled.SkipNext, null) }
    }
}
