package ink.zhaoshimuna.music.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import ink.zhaoshimuna.music.data.PlaylistSummary
import ink.zhaoshimuna.music.data.Song
import ink.zhaoshimuna.music.playback.PlayerController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This is the expected number of songs per page, used to decide whether another page exists.
 */
private const val PAGE = 30

@Composable
fun SearchScreen(controller: PlayerController, onOpenPlaylist: (Long) -> Unit) {
    val scope = rememberCoroutineScope()
    var keyword by remember { mutableStateOf("") }
    var tab by remember { mutableStateOf(0) } // 0=单曲 1=歌单
    var songs by remember { mutableStateOf<List<Song>>(emptyList()) }
    var playlists by remember { mutableStateOf<List<PlaylistSummary>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var searched by remember { mutableStateOf(false) }
    var songHasMore by remember { mutableStateOf(false) }

    val queue by controller.queue.collectAsState()
    val ix by controller.currentIndex.collectAsState()
    // This is null when the queue is empty or the index is outside it, so no row is marked
    // current.
    val curId = queue.getOrNull(ix)?.id

    fun doSearch(reset: Boolean) {
        val kw = keyword.trim()
        // Returns while a search is running, so a second tap cannot append the same page twice. A
        // tab switch made during loading does not start a new search.
        if (kw.isBlank() || loading) return
        loading = true
        scope.launch {
            try {
                if (tab == 0) {
                    // The next page starts after the songs already loaded. For example, with 60
                    // songs shown the request uses offset 60.
                    val offset = if (reset) 0 else songs.size
                    val page = withContext(Dispatchers.IO) { searchSongPage(kw, offset) }
                    songs = if (reset) page else songs + page
                    // Only a full page of PAGE songs counts as "more". With 30 songs returned the
                    // button stays, and with 29 it disappears.
                    songHasMore = page.size >= PAGE
                } else {
                    playlists = withContext(Dispatchers.IO) { searchPlaylists(kw) }
                }
                // Set only after a successful search. If the first search fails, the prompt stays
                // on screen.
                searched = true
            } catch (e: Exception) {
                controller.notice.value = "搜索失败：" + e.message
            } finally { loading = false }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(keyword, { keyword = it }, singleLine = true, modifier = Modifier.weight(1f),
                placeholder = { SearchFieldPlaceholder() }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { doSearch(true) }))
            Button({ doSearch(true) }, modifier = Modifier.padding(start = 10.dp)) { SearchButtonText() }
        }
        TabRow(selectedTabIndex = tab) {
            // Switching tabs reruns the search from the start only after a search has been made.
            Tab(tab == 0, { tab = 0; if (searched) doSearch(true) }, text = { AllTabLabel() })
            Tab(tab == 1, { tab = 1; if (searched) doSearch(true) }, text = { PlaylistTabLabel() })
        }

        // The spinner shows only while there are no results yet. During load-more the existing
        // list stays visible.
        if (loading && songs.isEmpty() && playlists.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else if (!searched) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("搜你想听的歌", color =
                    MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else if (tab == 0) {
            LazyColumn(Modifier.fillMaxSize()) {
                // Song ids must be unique across all appended pages, because LazyColumn rejects
                // duplicate keys.
                itemsIndexed(songs, key = { _, s -> s.id }) { i, s ->
                    SongItem(i, songs, curId,
                        onTap = { controller.playList(songs, i) })
                }
                if (songHasMore) item {
                    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                        OutlinedButton({ doSearch(false) }, enabled = !loading) { LoadMoreLabel() }
                    }
                }
                if (songs.isEmpty() && !loading) item { EmptySongsHint() }
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                itemsIndexed(playlists, key = { _, p -> p.id }) { i, p ->
                    PlaylistItem(i, p, playlists, onClick = { onOpenPlaylist(p.id) })
                }
                if (playlists.isEmpty() && !loading) item { EmptyPlaylistsHint() }
            }
        }
    }
}
