/*
 * Turns a per-song contentType function into an index lookup that reads items[i] on each call.
 */
package ink.zhaoshimuna.music.ui

import ink.zhaoshimuna.music.data.Song

/** 按索引取列表项的 contentType。 */
class SongContentType(
    private val contentType: (Song) -> Any?,
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
