/*
 * Builds a search screen with a keyword field, a songs and playlists tab row, and a result list,
 * and runs the searches behind it. SearchScreen keeps every piece of state in remembered
 * MutableState holders and passes them to doSearch. doSearch fetches on the IO dispatcher and
 * writes the results, the more-pages flag, the searched flag and the loading flag back into those
 * holders. The loading flag acts as the shared guard: doSearch refuses to start while it is set
 * and clears it in a finally block when its coroutine ends, so doSearch starts at most one search
 * at a time. Songs are paged by offset, while playlists come back as a single list.
 */
package ink.zhaoshimuna.music.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import ink.zhaoshimuna.music.data.PlaylistSummary
import ink.zhaoshimuna.music.data.Song
import ink.zhaoshimuna.music.playback.PlayerController

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Page size the song search is judged against: a returned page with at least this many songs means
 * more may follow, so after a first page of 30 the next call asks from offset 30, and a page of 12
 * there turns the more flag off.
 */
internal const val PAGE = 30

/**
 * Runs a search on the state holders. reset starts from the first page; otherwise the next page
 * of songs is appended.
 */
fun doSearch(
    scope: CoroutineScope,
    keyword: MutableState<String>,
    loading: MutableState<Boolean>,
    controller: PlayerController,
    tab: MutableState<Int>,
    songs: MutableState<List<Song>>,
    songHasMore: MutableState<Boolean>,
    playlists: MutableState<List<PlaylistSummary>>,
    searched: MutableState<Boolean>,
    reset: Boolean,
) {
    // The trimmed keyword is what gets searched; a blank keyword, or any call while a search is
    // still loading, returns without effect, so a button press or tab switch during a load is
    // dropped.
    val kw = keyword.value.trim()
    if (kw.isBlank() || loading.value) return
    // Set before launching, on the caller's thread, so a second call arriving before the coroutine
    // runs already sees the guard.
    loading.value = true
    scope.launch {
        try {
            if (tab.value == 0) {
                // A reset starts at offset 0; otherwise the offset is the number of songs already
                // held, which matches only if earlier pages were appended in order.
                val offset = if (reset) 0 else songs.value.size
                val page = withContext(Dispatchers.IO) { searchSongsPage(kw, offset) }
                songs.value = if (reset) page else songs.value + page
                // An exactly full final page still reports more, so one further request may return
                // an empty page, and only that clears the flag.
                songHasMore.value = page.size >= PAGE
            } else {
                // Playlists have no paging: every search replaces the whole list, whatever reset
                // says.
                playlists.value = withContext(Dispatchers.IO) { searchPlaylistsPage(kw) }
            }
            // Set only after a successful fetch; it turns the prompt into results and makes later
            // tab changes re-run the search.
            searched.value = true
        } catch (e: CancellationException) {
            // Leaving the search screen cancels the search; that is no failure to report.
            throw e
        } catch (e: Exception) {
            // Any other failure keeps the previous results and writes the exception message, after
            // a fixed prefix, into the controller's notice state.
            controller.notice.value = "搜索失败：" + e.message
        } finally { loading.value = false }
    }
}

/** The keyboard's search action: a search from the first page. */
fun onSearchAction(
    scope: CoroutineScope,
    keyword: MutableState<String>,
    loading: MutableState<Boolean>,
    controller: PlayerController,
    tab: MutableState<Int>,
    songs: MutableState<List<Song>>,
    songHasMore: MutableState<Boolean>,
    playlists: MutableState<List<PlaylistSummary>>,
    searched: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") action: KeyboardActionScope,
) = doSearch(scope, keyword, loading, controller, tab, songs, songHasMore, playlists, searched, true)

@Composable
fun SearchScreen(controller: PlayerController, onOpenPlaylist: (Long) -> Unit) {
    // Coroutines launched by doSearch run in this scope, so they are cancelled when the screen
    // leaves composition, which is the cancellation doSearch rethrows.
    val scope = rememberCoroutineScope()
    val keyword = remember { mutableStateOf("") }
    val tab = remember { mutableStateOf(0) } // 0=单曲 1=歌单
    val songs = remember { mutableStateOf<List<Song>>(emptyList()) }
    val playlists = remember { mutableStateOf<List<PlaylistSummary>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val searched = remember { mutableStateOf(false) }
    val songHasMore = remember { mutableStateOf(false) }

    val queue by controller.queue.collectAsState()
    val ix by controller.currentIndex.collectAsState()
    // Id of the song at the player's current index; getOrNull yields null when the index is
    // outside the queue, for example -1 or any index into an empty queue.
    val curId = queue.getOrNull(ix)?.id

    // Shared by the button and both tabs, so all three restart from the first page.
    fun searchFromStart() = doSearch(scope, keyword, loading, controller, tab, songs, songHasMore, playlists, searched, true)

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(keyword.value, { keyword.value = it }, singleLine = true, modifier = Modifier.weight(1f),
                placeholder = { SearchFieldPlaceholder() }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = SearchKeyboardAction(scope, keyword, loading, controller, tab, songs, songHasMore, playlists, searched)))
            Button({ searchFromStart() }, modifier = Modifier.padding(start = 10.dp)) { SearchButtonText() }
        }
        TabRow(selectedTabIndex = tab.value) {
            // Switching tab re-runs the current keyword only once a search has succeeded; before
            // that only the selected tab changes, and the other tab's list keeps whatever it last
            // held.
            Tab(tab.value == 0, { tab.value = 0; if (searched.value) searchFromStart() }, text = { AllTabLabel() })
            Tab(tab.value == 1, { tab.value = 1; if (searched.value) searchFromStart() }, text = { PlaylistTabLabel() })
        }

        // The full-screen spinner shows only while both lists are empty; once results exist, a
        // load leaves them on screen instead.
        if (loading.value && songs.value.isEmpty() && playlists.value.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else if (!searched.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("搜你想听的歌", color =
                    MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else if (tab.value == 0) {
            LazyColumn(Modifier.fillMaxSize()) {
                items(songs.value.size, key = SearchSongsKey({ _, s -> s.id }, songs.value),
                    contentType = SearchSongsContentType(songs.value)) { SearchSongsItem(songs.value, curId, controller, songs)(this, it) }
                // The load-more row appears only while the last song page came back full.
                if (songHasMore.value) item { SearchLoadMoreItem(scope, controller, keyword, loading, tab, songs, songHasMore, playlists, searched)(this) }
                // The empty hint waits until loading ends, so it does not flash during a search.
                if (songs.value.isEmpty() && !loading.value) item { EmptySongsHint() }
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                items(playlists.value.size, key = SearchPlaylistsKey({ _, p -> p.id }, playlists.value),
                    contentType = SearchPlaylistsContentType(playlists.value)) { SearchPlaylistsItem(playlists.value) { p -> onOpenPlaylist(p.id) }(this, it) }
                if (playlists.value.isEmpty() && !loading.value) item { EmptyPlaylistsHint() }
            }
        }
    }
}

@Composable
private fun SearchFieldPlaceholder() = Text("歌名、歌手或专辑")

@Composable
private fun SearchButtonText() = Text("搜索")

@Composable
private fun AllTabLabel() = Text("单曲")

@Composable
private fun PlaylistTabLabel() = Text("歌单")

/**
 * Added as a list item, so it sits at the top of the list with padding rather than centred like
 * the prompt.
 */
@Composable
private fun EmptySongsHint() = Text("没有找到相关歌曲", Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)

@Composable
private fun EmptyPlaylistsHint() = Text("没有找到相关歌单", Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
