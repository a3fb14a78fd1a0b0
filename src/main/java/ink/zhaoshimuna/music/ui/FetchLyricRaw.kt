package ink.zhaoshimuna.music.ui

import ink.zhaoshimuna.music.data.NeteaseApi

/** 按歌曲 id 取原始歌词文本。 */
suspend fun fetchLyricRaw(songId: Long): String = NeteaseApi.lyric(songId)
