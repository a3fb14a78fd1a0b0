/*
 * Closed set of screens, so when over Screen can be exhaustive; only Playlist carries a value.
 */
package ink.zhaoshimuna.music.ui

sealed interface Screen {
    data object Home : Screen

    data class Playlist(
        val id: Long,
    ) : Screen

    data object Search : Screen

    data object Player : Screen

    data object About : Screen

    data object Lyrics : Screen
}
