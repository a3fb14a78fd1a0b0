/*
 * Loads a cover bitmap off the main thread with the shared OkHttp client and shows it cropped. It
 * falls back to a grey box whenever there is nothing to show.
 */
package ink.zhaoshimuna.music.data

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** 按 url 加载封面并裁切填满 modifier；加载中、失败或 url 为空时显示纯色占位。 */
@Composable
fun CoverImage(url: String, modifier: Modifier, contentDescription: String?) {
    // Keyed on url, so a new url cancels the running load and starts another. Meanwhile the
    // initial null draws the placeholder.
    val image by produceState<ImageBitmap?>(null, url) {
        value = if (url.isBlank()) null else withContext(Dispatchers.IO) {
            try {
                http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val bytes = response.body?.bytes()
                    // A failed status, a missing body or bytes that BitmapFactory cannot decode
                    // all yield null, as does any exception caught below, so errors never reach
                    // the UI.
                    if (!response.isSuccessful || bytes == null) null
                    else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                }
            } catch (_: Exception) { null }
        }
    }
    val loaded = image
    if (loaded == null) {
        Box(modifier.background(Color(0xFF2A2A2A)))
    } else {
        Image(loaded, contentDescription, modifier, contentScale = ContentScale.Crop)
    }
}
