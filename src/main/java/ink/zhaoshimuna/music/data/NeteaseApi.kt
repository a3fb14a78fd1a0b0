/*
 * Wraps a JSON web API behind blocking calls. Each public method fills query parameters and goes
 * through get, which checks the HTTP status and then the body's code field. The private extensions
 * then map the JSON to Song and PlaylistSummary. Missing arrays become empty lists, so only
 * transport, status, code or shape errors throw.
 */
package ink.zhaoshimuna.music.data

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/** 共用的 HTTP 客户端（接口请求与封面图）。 */
internal val http = OkHttpClient()

/**
 * 免登录 Web 接口。调用都是阻塞的，由调用方放到后台线程；请求失败抛异常。
 * 基地址取系统属性 netease.api，没设时用官方地址。
 */
object NeteaseApi {

    // This is a getter, so the system property is read on every request and can be changed at run
    // time, as the failure test does.
    private val base: String get() = System.getProperty("netease.api") ?: "https://music.163.com"

    fun searchSongs(kw: String, limit: Int, offset: Int): List<Song> =
        search(kw, 1, limit, offset).optJSONArray("songs").objects().map { it.toSong() }

    fun searchPlaylists(kw: String, limit: Int, offset: Int): List<PlaylistSummary> =
        search(kw, 1000, limit, offset).optJSONArray("playlists").objects().map { it.toPlaylist("coverImgUrl") }

    fun playlistDetail(id: Long): PlaylistDetail {
        // getJSONObject throws if the response has no playlist object.
        val pl = get("api/v6/playlist/detail") { addQueryParameter("id", id.toString()) }.getJSONObject("playlist")
        return PlaylistDetail(
            summary = pl.toPlaylist("coverImgUrl"),
            firstTracks = pl.optJSONArray("tracks").objects().map { it.toSong() },
            trackIds = pl.optJSONArray("trackIds").objects().map { it.getLong("id") },
        )
    }

    fun songsByIds(ids: List<Long>): List<Song> {
        // For ids 1001 and 1002 this is [{"id":1001},{"id":1002}], and HttpUrl percent-encodes it
        // as the c parameter.
        val c = JSONArray(ids.map { JSONObject().put("id", it) }).toString()
        return get("api/v3/song/detail") { addQueryParameter("c", c) }.optJSONArray("songs").objects().map { it.toSong() }
    }

    /** 原始 LRC 文本；没有歌词时为空串。 */
    fun lyric(id: Long): String =
        get("api/song/lyric") { addQueryParameter("id", id.toString()); addQueryParameter("lv", "1") }
            .optJSONObject("lrc")?.optString("lyric").orEmpty()

    /** 播放直链；免登录取不到（VIP/版权受限）时为 null。 */
    fun resolvePlayUrl(id: Long): String? {
        val data = get("api/song/enhance/player/url") {
            addQueryParameter("ids", "[$id]")
            addQueryParameter("br", "128000")
        }.optJSONArray("data")?.optJSONObject(0)
        // isNull is true both for a missing url and a JSON null, so getString is only reached with
        // a value. A blank link also becomes null.
        return data?.takeUnless { it.isNull("url") }?.getString("url")?.takeIf { it.isNotBlank() }
    }

    fun recommendPlaylists(limit: Int): List<PlaylistSummary> =
        get("api/personalized/playlist") { addQueryParameter("limit", limit.toString()) }
            .optJSONArray("result").objects().map { it.toPlaylist("picUrl") }

    // A response without a result object becomes an empty one, so the callers' optJSONArray gives
    // null and then an empty list.
    private fun search(kw: String, type: Int, limit: Int, offset: Int): JSONObject =
        get("api/cloudsearch/pc") {
            addQueryParameter("s", kw)
            addQueryParameter("type", type.toString())
            addQueryParameter("limit", limit.toString())
            addQueryParameter("offset", offset.toString())
        }.optJSONObject("result") ?: JSONObject()

    private fun get(path: String, query: HttpUrl.Builder.() -> Unit): JSONObject {
        val url = base.toHttpUrl().newBuilder().addPathSegments(path).apply(query).build()
        val request = Request.Builder().url(url).build()
        val body = http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            response.body!!.string()
        }
        val json = JSONObject(body)
        // A body without a code field counts as success. Any other code throws: a body with code
        // 404 raises IOException even after HTTP 200.
        val code = json.optInt("code", 200)
        if (code != 200) throw IOException("接口返回 $code")
        return json
    }

    private fun JSONArray?.objects(): List<JSONObject> =
        if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

    private fun JSONObject.toSong(): Song {
        // A song without an al object gets empty album and picUrl strings rather than failing.
        val album = optJSONObject("al") ?: JSONObject()
        // Two artists named A and B are joined as "A/B". fee defaults to 0 when missing, and
        // SongRow marks only fee 1 as VIP.
        return Song(
            id = getLong("id"),
            name = optString("name"),
            artists = optJSONArray("ar").objects().joinToString("/") { it.optString("name") },
            album = album.optString("name"),
            picUrl = album.optString("picUrl"),
            durationMs = optLong("dt"),
            fee = optInt("fee"),
        )
    }

    // picKey picks the cover field, which differs by endpoint. A missing creator gives an empty
    // string, which PlaylistRow leaves out.
    private fun JSONObject.toPlaylist(picKey: String) = PlaylistSummary(
        id = getLong("id"),
        name = optString("name"),
        picUrl = optString(picKey),
        trackCount = optInt("trackCount"),
        creator = optJSONObject("creator")?.optString("nickname").orEmpty(),
        playCount = optLong("playCount"),
    )
}
