package ink.zhaoshimuna.music.data

/** 一首歌。 */
data class Song(
    val id: Long,
    val name: String,
    val artists: String,
    val album: String,
    val picUrl: String,
    val durationMs: Long,
    val fee: Int = 0
)
