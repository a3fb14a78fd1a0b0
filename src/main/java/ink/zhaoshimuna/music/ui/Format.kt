/*
 * Turns play counts and millisecond durations into short display strings, using Locale.ROOT so the
 * decimal point never becomes a comma.
 */
package ink.zhaoshimuna.music.ui

import java.util.Locale

/** 播放量：一万以下原样，再往上是 "1.2万"，一亿起是 "1.5亿"。 */
fun formatPlayCount(count: Long): String = when {
    count < 10_000 -> count.toString()
    // For example, 1234567 gives 123.5万, and 41000 ms formats as 0:41.
    count < 100_000_000 -> String.format(Locale.ROOT, "%.1f万", count / 10_000.0)
    else -> String.format(Locale.ROOT, "%.1f亿", count / 100_000_000.0)
}

/** 毫秒 -> "m:ss"。 */
fun Long.formatDuration(): String {
    val seconds = coerceAtLeast(0) / 1000
    return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
}
