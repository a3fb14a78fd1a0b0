/*
 * Adapts a playlist-open callback into a no-argument action that passes the held playlist's id
 * when invoked.
 */
package ink.zhaoshimuna.music.ui

import ink.zhaoshimuna.music.data.PlaylistSummary

internal class PlaylistOpenAction(
    private val onOpenPlaylist: (Long) -> Unit,
    private val pl: PlaylistSummary,
) : () -> Unit {
    override fun invoke(): Unit {
        return onOpenPlaylist(pl.id)
    }
}
