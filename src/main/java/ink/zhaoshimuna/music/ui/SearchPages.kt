/*
 * Wraps the two search requests: playlists always fetch 20 results from offset 0, while songs
 * fetch PAGE results starting at the caller's offset.
 */
package ink.zhaoshimuna.music.ui

import ink.zhaoshimuna.music.data.NeteaseApi
import ink.zhaoshimuna.music.data.PlaylistSummary
import ink.zhaoshimuna.music.data.Song

// doSearch 中在协程里取一页歌单/歌曲。
internal fun searchPlaylistsPage(kw: String): List<PlaylistSummary> = NeteaseApi.searchPlaylists(kw, 20, 0)

internal fun searchSongsPage(kw: String, offset: Int): List<Song> = NeteaseApi.searchSongs(kw, PAGE, offset)
