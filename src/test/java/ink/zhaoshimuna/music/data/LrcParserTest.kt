/*
 * Checks LrcParser on one fixture holding untimed tags, a line with two time tags, an empty row
 * and a row without any tag.
 */
package ink.zhaoshimuna.music.data

import org.junit.Assert.assertEquals
import org.junit.Test

class LrcParserTest {
    /**
     * [01:02.345] gives (60 + 2) × 1000 + 345 = 62345 ms, and [00:00.50] pads 50 to 500 ms.
     */
    private val lines = LrcParser.parse(
        "[ti:晨光]\n[ar:晴川]\n[00:04.00][00:16.00]副歌\n[00:00.50]第一行\n[01:02.345]最后\n\n没有时间的一行\n"
    )

    @Test
    fun parsesTimeTagsSkipsUntimedTagsAndSortsByTime() {
        assertEquals(
            listOf(LrcLine(500, "第一行"), LrcLine(4000, "副歌"), LrcLine(16000, "副歌"), LrcLine(62345, "最后")),
            lines,
        )
    }

    @Test
    fun currentIndexIsTheLastLineAtOrBeforeThePosition() {
        assertEquals(-1, LrcParser.currentIndex(lines, 499))
        assertEquals(0, LrcParser.currentIndex(lines, 500))
        assertEquals(1, LrcParser.currentIndex(lines, 15_999))
        assertEquals(3, LrcParser.currentIndex(lines, 600_000))
    }
}
