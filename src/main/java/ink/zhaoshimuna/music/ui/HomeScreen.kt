/*
 * Loads up to 30 recommended playlists once each time the screen enters composition. It shows an
 * error text, a spinner or the list, in that order of precedence. The state lives in remember, so
 * leaving Home and returning starts a fresh load.
 */
package ink.zhaoshimuna.music.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.zhaoshimuna.music.data.NeteaseApi
import ink.zhaoshimuna.music.data.PlaylistSummary
import ink.zhaoshimuna.music.playback.PlayerController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 首页：推荐歌单，点一个打开歌单页。 */
@Composable
fun HomeScreen(controller: PlayerController, onOpenPlaylist: (Long) -> Unit) {
    var playlists by remember { mutableStateOf<List<PlaylistSummary>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        try {
            playlists = withContext(Dispatchers.IO) { NeteaseApi.recommendPlaylists(30) }
        } catch (e: Exception) {
            // Any failure, network or JSON, is shown as text built from the exception message, and
            // playlists stays null.
            error = "推荐歌单加载失败：" + e.message
        }
    }

    val loaded = playlists
    // error is tested first, so a failure replaces the spinner.
    when {
        error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(error!!, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        loaded == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        else -> LazyColumn(Modifier.fillMaxSize()) {
            item { Text("推荐歌单", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(16.dp)) }
            // Keys are playlist ids, and LazyColumn requires them to be unique.
            items(loaded, key = { it.id }) { PlaylistRow(it, PlaylistOpenAction(onOpenPlaylist, it)) }
        }
    }
}
