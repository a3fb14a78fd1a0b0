package ink.zhaoshimuna.music.data

/** 一行歌词：时间（毫秒）与文字。 */
data class LrcLine(val timeMs: Long, val text: String)

object LrcParser {
    // One [mm:ss], [mm:ss.xx] or [mm:ss.xxx] tag; tags without a time, such as [ar:…], don't match.
    private val TIME_TAG = Regex("""\[(\d+):(\d{1,2})(?:[.:](\d{1,3}))?]""")

    /** Lines sorted by time; a line led by several time tags is repeated at each of them. */
    fun parse(raw: String): List<LrcLine> {
        val lines = mutableListOf<LrcLine>()
        for (row in raw.lines()) {
            var rest = row.trim()
            val times = mutableListOf<Long>()
            while (rest.startsWith("[")) {
                val tag = TIME_TAG.matchAt(rest, 0)
                if (tag != null) {
                    val (min, sec, frac) = tag.destructured
                    // "5" is 500 ms, "05" is 50 ms, "005" is 5 ms.
                    val fracMs = if (frac.isEmpty()) 0 else frac.padEnd(3, '0').toInt()
                    times += (min.toLong() * 60 + sec.toLong()) * 1000 + fracMs
                    rest = rest.substring(tag.range.last + 1)
                } else {
                    val end = rest.indexOf(']')
                    if (end < 0) break
                    rest = rest.substring(end + 1)
                }
            }
            times.forEach { lines += LrcLine(it, rest.trim()) }
        }
        return lines.sortedBy { it.timeMs }
    }

    /** The last line whose time is at or before positionMs; -1 before the first line. */
    fun currentIndex(lines: List<LrcLine>, positionMs: Long): Int =
        lines.indexOfLast { it.timeMs <= positionMs }
}
