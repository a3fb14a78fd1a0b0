/*
 * Bundles the search screen's coroutine scope, player controller and shared mutable states into a
 * keyboard-action callback, so that the IME action hands all of them, plus its action scope, to
 * onSearchAction.
 */
package ink.zhaoshimuna.music.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import ink.zhaoshimuna.music.data.PlaylistSummary
import ink.zhaoshimuna.music.data.Song
import ink.zhaoshimuna.music.playback.PlayerController
import kotlinx.coroutines.CoroutineScope

internal class SearchKeyboardAction(
    private val scope: CoroutineScope,
    private val keyword: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val controller: PlayerController,
    private val tab: MutableState<Int>,
    private val songs: MutableState<List<Song>>,
    private val songHasMore: MutableState<Boolean>,
    private val playlists: MutableState<List<PlaylistSummary>>,
    private val searched: MutableState<Boolean>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(
        actionScope: KeyboardActionScope,
    ): Unit {
        // The argument order here differs from the constructor's order, with controller placed
        // after loading. Keep this order matched to onSearchAction's parameter list.
        return onSearchAction(scope, keyword, loading, controller, tab, songs, songHasMore, playlists, searched, actionScope)
    }
}
