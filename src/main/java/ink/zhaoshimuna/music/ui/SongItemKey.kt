/*
 * Turns a per-song key function into an index lookup that reads items[i] on each call.
 */
package ink.zhaoshimuna.music.ui

import ink.zhaoshimuna.music.data.Song

/** 按索引取列表项的 key。 */
class SongItemKey(
    private val key: (Song) -> Any?,
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
