/*
 * Renders a static, scrollable about page: a title, a muted version line, a description, then two
 * headed sections for a disclaimer and acknowledgements, stacked top to bottom and start-aligned
 * in one column. It takes no parameters and keeps no state except the remembered scroll position.
 */
package ink.zhaoshimuna.music.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 关于 / 说明页。展示版本、能力范围与第三方鸣谢。 */
@Composable
fun AboutScreen() {
    // Modifier order matters: padding comes after verticalScroll, so the 20dp inset sits inside
    // the scrolled content and moves with the text instead of framing the viewport.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("极简音乐（暂定）", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(4.dp))
        // The smaller style and onSurfaceVariant color set this line apart from the headline above
        // it.
        Text("版本 1.0.0 · 包名 com.example.music", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(16.dp))

        Text("一款极简的第三方音乐客户端（安卓原生）。免登录即可搜索、浏览歌单、播放歌曲并同步显示歌词；VIP 与版权受限歌曲在免登录状态下可能无法播放，敬请谅解。",
            style = MaterialTheme.typography.bodyMedium)

        // Each section follows the same spacing: 20dp before its heading, then 6dp before its
        // body.
        Spacer(Modifier.height(20.dp))
        Text("说明", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            "本应用为第三方开源客户端，与网易云音乐官方无关。音乐内容来自网易云音乐非官方接口，接口可用性与歌曲可播范围不受本应用保证；请支持正版音乐。",
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(20.dp))
        Text("致谢与许可", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        // The "\n\n" puts a blank line between the two paragraphs within this single Text.
        Text(
            "本应用的功能清单与界面模式参考了开源项目 DemoMusicPlayer（git.example/demo-dev/DemoMusicPlayer，MIT License），界面与代码为原创实现，在此向原作者 Demo Dev 表示感谢。\n\n" +
                "播放能力基于 AndroidX Media3（Apache-2.0），网络请求基于 OkHttp（Apache-2.0）。",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
