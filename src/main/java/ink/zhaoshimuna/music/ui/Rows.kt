/*
 * Two list-row composables share one layout: a clipped cover from CoverImage, a weighted text
 * column, and the whole row clickable with the same padding. SongRow colours the title with
 * AccentRed when playing and appends a VIP label. PlaylistRow builds one summary line from track
 * count, creator and play count.
 */
package ink.zhaoshimuna.music.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ink.zhaoshimuna.music.data.CoverImage
import ink.zhaoshimuna.music.data.PlaylistSummary
import ink.zhaoshimuna.music.data.Song

/** 一行歌曲：封面、歌名、歌手与专辑；VIP 歌曲带标记，正在播放的一行用强调色。 */
@Composable
fun SongRow(song: Song, playing: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoverImage(song.picUrl, Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)), song.name)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the leftover width, so long titles ellipsize instead of
        // pushing the VIP label off the row.
        Column(Modifier.weight(1f)) {
            Text(song.name, color = if (playing) AccentRed else MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${song.artists} · ${song.album}", style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Only fee 1 shows the label; any other value shows nothing.
        if (song.fee == 1) Text("VIP", color = AccentRed, style = MaterialTheme.typography.labelSmall)
    }
}

/** 一行歌单：封面、名称，以及曲目数、创建者与播放量。 */
@Composable
fun PlaylistRow(playlist: PlaylistSummary, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoverImage(playlist.picUrl, Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)), playlist.name)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Playlist names may wrap to two lines, while song titles get only one.
            Text(playlist.name, style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(
                buildString {
                    append("${playlist.trackCount} 首")
                    // A blank creator drops the whole "by" segment together with its separator.
                    if (playlist.creator.isNotBlank()) append(" · by ${playlist.creator}")
                    append(" · ▶${formatPlayCount(playlist.playCount)}")
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
