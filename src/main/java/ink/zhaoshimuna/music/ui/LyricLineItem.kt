/*
 * Draws one lyric line as a full-width, centered row in a lazy list, and highlights it only when
 * its own index equals the current line index.
 */
package ink.zhaoshimuna.music.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ink.zhaoshimuna.music.data.LrcLine

/** 当前行用强调色的标题样式，其余行用次要颜色的正文样式。 */
@Composable
fun LazyItemScope.LyricLineItem(
    items: List<LrcLine>,
    current: Int,
    index: Int,
) {
    // An index outside items throws instead of drawing anything.
    val line = items[index]
    // For example, current 3 highlights only index 3, while a current of -1 or past the end
    // highlights no line.
    val active = index == current
    Text(
        line.text,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 7.dp),
        textAlign = TextAlign.Center,
        style =
            if (active) {
                // copy keeps the theme's type settings and overrides only the color.
                MaterialTheme.typography.titleMedium.copy(color = AccentRed)
            } else {
                MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)
            },
    )
}
