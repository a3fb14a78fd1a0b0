package ink.zhaoshimuna.music.data

/** 歌单概要：列表行与详情页头部用。 */
data class PlaylistSummary(
    val id: Long,
    val name: String,
    val picUrl: String,
    val trackCount: Int,
    val creator: String,
    val playCount: Long
)

/** 歌单详情：firstTracks 是接口随详情带回的前几首，trackIds 是全部曲目的 id。 */
data class PlaylistDetail(
    val summary: PlaylistSummary,
    val firstTracks: List<Song>,
    val trackIds: List<Long>
)
