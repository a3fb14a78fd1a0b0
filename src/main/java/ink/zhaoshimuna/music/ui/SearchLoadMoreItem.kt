/*
 * Renders the load-more row at the end of the search results as a centered button. The button
 * calls doSearch with the same shared states used by the initial search, plus a false flag.
 * Because loading is read on each recomposition, the button is disabled and relabeled whenever
 * loading is true.
 */
package ink.zhaoshimuna.music.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.zhaoshimuna.music.data.PlaylistSummary
import ink.zhaoshimuna.music.data.Song
import ink.zhaoshimuna.music.playback.PlayerController
import kotlinx.coroutines.CoroutineScope

internal class SearchLoadMoreItem(
    private val scope: CoroutineScope,
    private val controller: PlayerController,
    private val keyword: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val tab: MutableState<Int>,
    private val songs: MutableState<List<Song>>,
    private val songHasMore: MutableState<Boolean>,
    private val playlists: MutableState<List<PlaylistSummary>>,
    private val searched: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ): Unit = with(itemScope) {
        Box(modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
            contentAlignment = Alignment.Center) {
            // The lambda is keyed only on scope and controller, so the same click lambda survives
            // recompositions. The MutableState objects it captures are the ones from the first
            // composition with those keys.
            val onClick = remember(scope, controller) {
                {
                    doSearch(
                        scope,
                        keyword,
                        loading,
                        controller,
                        tab,
                        songs,
                        songHasMore,
                        playlists,
                        searched,
                        false
                    )
                }
            }
            // The button is disabled whenever loading.value is true, so it cannot start another
            // doSearch until loading is cleared. Meanwhile the label switches to the loading text.
            Button(onClick = onClick, enabled = !loading.value) { Text(if (loading.value) "加载中…" else "加载更多") }
        }
    }
}
