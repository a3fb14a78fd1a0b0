/*
 * Calls NeteaseApi over real HTTP against whatever server netease.api points to. It checks lyrics,
 * play links, playlist detail with every track id, song lookup by ids, and that failures throw.
 */
package ink.zhaoshimuna.music.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NeteaseApi against the stand-in (stubs/data.json) that the test command starts. */
@RunWith(RobolectricTestRunner::class)
class NeteaseApiTest {
    @Test
    fun songWithoutLyricsGivesEmptyTextAndVipSongNoPlayLink() {
        assertTrue(NeteaseApi.lyric(1001).contains("[00:00.50]天刚亮的时候"))
        assertEquals("", NeteaseApi.lyric(1003))
        assertTrue(NeteaseApi.resolvePlayUrl(1001)!!.endsWith("/audio/1001.wav"))
        // Song 1005 has no play link, so resolvePlayUrl gives null instead of throwing.
        assertNull(NeteaseApi.resolvePlayUrl(1005))
    }

    @Test
    fun playlistDetailCarriesFirstTracksAndEveryTrackId() {
        val detail = NeteaseApi.playlistDetail(2001)
        assertEquals(PlaylistSummary(2001, "晴川全集", detail.summary.picUrl, 33, "乐迷小王", 1234567), detail.summary)
        assertEquals(10, detail.firstTracks.size)
        assertEquals(33, detail.trackIds.size)
        // Fetches every track id in one call; the last song returned must be 1033.
        val last = NeteaseApi.songsByIds(detail.trackIds).last()
        assertEquals(Song(1033, "余晖", "晴川", "晴川 II", last.picUrl, 41000), last)
        assertEquals("晴川/林夕照", NeteaseApi.searchSongs("旧信", 30, 0).single().artists)
    }

    @Test(expected = Exception::class)
    fun failedRequestThrows() {
        // Any exception passes here: a non-200 status, a non-200 code, or a body without a
        // playlist object.
        NeteaseApi.playlistDetail(9999)
    }
}
