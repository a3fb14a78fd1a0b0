package ink.zhaoshimuna.music.ui

/**
 * Gives null as the content type for every item and ignores its argument.
 */
object SongNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
