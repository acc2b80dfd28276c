/*
 * Talks to the app-library backend over HTTP and keeps the signed-in session in the context's
 * preferences DataStore. Each network method builds a JSON body or query map and passes it to the
 * private request helper. That helper runs the blocking OkHttp call on the IO dispatcher, adds the
 * saved bearer token when asked, and turns a non-2xx reply into ApiException; callers then parse
 * the returned text with org.json. Login, register, fetchMe and updateNickname write their results
 * back into the stored session, so cachedUser reflects the last server answer. Large uploads take
 * three steps: multipartInit, then one multipartPart per chunk, then multipartComplete, all tied
 * together by the returned uploadId.
 */
package xyz.obdanix.applib.data

import android.content.Context

import androidx.datastore.preferences.core.edit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

import xyz.obdanix.applib.model.AppItem
import xyz.obdanix.applib.model.CategoryStat
import xyz.obdanix.applib.model.User

/**
 * APK 应用库后端 API 客户端 (OkHttp)
 */
class ApiClient(private val context: Context) {

    /**
     * Default-configured client shared by every call; multipartPart derives a longer-timeout copy
     * from it.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder().build()

    // ---------- 会话持久化 ----------
    suspend fun getToken(): String {
        // Reads one snapshot of the preferences; a missing token becomes an empty string, which
        // the class treats as signed out.
        return context.dataStore.data.first()[KEY_TOKEN] ?: ""
    }

    /**
     * True only when a non-empty token is stored; whether the server still accepts that token is
     * not checked here.
     */
    suspend fun isLoggedIn(): Boolean {
        val prefs = context.dataStore.data.first()
        return (prefs[KEY_TOKEN] ?: "").isNotEmpty()
    }

    suspend fun saveSession(token: String, qq: String, nickname: String, avatar: String, role: String) {
        // All five keys are written inside one DataStore edit transaction, so readers see either
        // the old session or the new one, never a mix.
        context.dataStore.edit { prefs ->
            prefs[KEY_TOKEN] = token
            prefs[KEY_QQ] = qq
            prefs[KEY_NICK] = nickname
            prefs[KEY_AVATAR] = avatar
            prefs[KEY_ROLE] = role
        }
    }

    suspend fun clearSession() {
        // clear() removes every key in this DataStore, not only the session keys.
        context.dataStore.edit { it.clear() }
    }

    /**
     * Missing fields come back as empty strings, except role, which defaults to "user".
     */
    suspend fun cachedUser(): User = withContext(Dispatchers.IO) {
        val prefs = context.dataStore.data.first()
        User(
            qq = prefs[KEY_QQ] ?: "",
            nickname = prefs[KEY_NICK] ?: "",
            avatarUrl = prefs[KEY_AVATAR] ?: "",
            role = prefs[KEY_ROLE] ?: "user",
            token = prefs[KEY_TOKEN] ?: ""
        )
    }

    /** 在缓存中更新昵称 */
    suspend fun updateNicknameInCache(nick: String) {
        context.dataStore.edit { it[KEY_NICK] = nick }
    }

    // ---------- 通用请求 ----------
    private suspend fun request(
        method: String,
        path: String,
        jsonBody: JSONObject? = null,
        withAuth: Boolean = false,
        query: Map<String, String>? = null
    ): String = withContext(Dispatchers.IO) {
        var url = "$BASE$path"
        // Keys and values are form-encoded and joined in map iteration order, e.g. {"keyword":"a
        // b","page":"1"} gives "?keyword=a+b&page=1".
        if (!query.isNullOrEmpty()) {
            val sb = StringBuilder(url).append("?")
            sb.append(query.entries.joinToString("&") { (k, v) ->
                java.net.URLEncoder.encode(k, "UTF-8") + "=" + java.net.URLEncoder.encode(v, "UTF-8")
            })
            url = sb.toString()
        }
        val builder = Request.Builder().url(url)
        // The header is added only when withAuth is set and a token exists; otherwise the call
        // goes out anonymous.
        if (withAuth) {
            val token = getToken()
            if (token.isNotEmpty()) builder.header("Authorization", "Bearer $token")
        }
        // A body is always built, defaulting to "{}", but only POST and PATCH attach it; any other
        // method string falls back to GET.
        val body = (jsonBody?.toString() ?: "{}").toRequestBody(JSON)
        when (method) {
            "POST" -> builder.post(body)
            "PATCH" -> builder.patch(body)
            "DELETE" -> builder.delete()
            else -> builder.get()
        }
        // execute() blocks, which is why this runs inside withContext(Dispatchers.IO); use closes
        // the response even when an exception is thrown.
        client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            // Only the method, path and status code are logged, never the body or the token.
            android.util.Log.d("XiyuDebug", "$method $path -> ${resp.code}")
            // Prefers the "detail" field of a JSON error body and falls back to the raw text, e.g.
            // 401 with {"detail":"bad password"} gives ApiException(401, "bad password").
            if (!resp.isSuccessful) {
                val msg = try {
                    JSONObject(text).optString("detail", text)
                } catch (e: Exception) {
                    text
                }
                throw ApiException(resp.code, msg)
            }
            // An absent body yields "", which makes callers' JSONObject parsing throw
            // JSONException.
            text
        }
    }

    // ---------- 认证 ----------
    suspend fun register(qq: String, password: String, nickname: String = ""): User {
        val body = JSONObject().apply {
            put("qq", qq)
            put("password", password)
            put("nickname", nickname)
        }
        val json = request("POST", "/api/auth/register", body)
        val user = User.fromJson(JSONObject(json))
        // Stores the qq argument the user typed rather than a value taken from the response.
        saveSession(user.token, qq, user.nickname, user.avatarUrl, user.role)
        return user
    }

    suspend fun login(qq: String, password: String): User {
        val body = JSONObject().apply {
            put("qq", qq)
            put("password", password)
        }
        val json = request("POST", "/api/auth/login", body)
        val user = User.fromJson(JSONObject(json))
        saveSession(user.token, qq, user.nickname, user.avatarUrl, user.role)
        return user
    }

    suspend fun fetchMe(): User {
        val json = request("GET", "/api/auth/me", withAuth = true)
        val user = User.fromJson(JSONObject(json))
        // Keeps the token already stored instead of user.token, so the session token only changes
        // on login or register.
        saveSession(getToken(), user.qq, user.nickname, user.avatarUrl, user.role)
        return user
    }

    suspend fun updateNickname(nick: String): String {
        val body = JSONObject().put("nickname", nick)
        val json = request("POST", "/api/auth/nickname", body, withAuth = true)
        // Caches the nickname the server echoes back, not the argument; if that field is missing,
        // optString gives "" and that is cached.
        val n = JSONObject(json).optString("nickname")
        updateNicknameInCache(n)
        return n
    }

    // ---------- 应用 ----------
    suspend fun listApps(
        category: String = "",
        tag: String = "",
        sort: String = "new",
        keyword: String = "",
        page: Int = 1,
        onlyMine: Boolean = false,
        onlyPending: Boolean = false
    ): Pair<List<AppItem>, Int> {
        // LinkedHashMap keeps the parameters in insertion order; page and page_size=30 are always
        // sent, and the other parameters only when non-empty or true. For example, keyword="x",
        // page=2 gives sort=new&keyword=x&page=2&page_size=30.
        val query = LinkedHashMap<String, String>()
        if (category.isNotEmpty()) query["category"] = category
        if (tag.isNotEmpty()) query["tag"] = tag
        if (sort.isNotEmpty()) query["sort"] = sort
        if (keyword.isNotEmpty()) query["keyword"] = keyword
        query["page"] = page.toString()
        query["page_size"] = "30"
        if (onlyMine) query["only_mine"] = "true"
        if (onlyPending) query["only_pending"] = "true"
        val json = request("GET", "/api/apps", query = query, withAuth = true)
        val root = JSONObject(json)
        val arr = root.optJSONArray("items") ?: JSONArray()
        // Entries that are not JSON objects are skipped; total defaults to 0, so a total of 95
        // means pages 1 to 4 at 30 items each.
        val items = (0 until arr.length()).mapNotNull { AppItem.fromJson(arr.optJSONObject(it) ?: return@mapNotNull null) }
        return items to root.optInt("total")
    }

    suspend fun getApp(id: Int): AppItem {
        val json = request("GET", "/api/apps/$id", withAuth = true)
        return AppItem.fromJson(JSONObject(json))
    }

    suspend fun submitApp(data: Map<String, Any?>): Pair<Int, String> {
        // Values are copied as given; with org.json, putting a null value removes that key instead
        // of sending JSON null.
        val body = JSONObject().apply { data.forEach { (k, v) -> put(k, v) } }
        val json = request("POST", "/api/apps/submit", body, withAuth = true)
        val r = JSONObject(json)
        // Missing fields give id 0 and status "".
        return r.optInt("id") to r.optString("status")
    }

    suspend fun reviewApp(id: Int, status: String) {
        val body = JSONObject().put("status", status)
        request("PATCH", "/api/apps/$id/review", body, withAuth = true)
    }

    suspend fun deleteApp(id: Int) {
        request("DELETE", "/api/apps/$id", withAuth = true)
    }

    suspend fun rate(id: Int, stars: Int) {
        val body = JSONObject().put("stars", stars)
        request("POST", "/api/apps/$id/rate", body, withAuth = true)
    }

    suspend fun comment(id: Int, content: String) {
        val body = JSONObject().put("content", content)
        request("POST", "/api/apps/$id/comment", body, withAuth = true)
    }

    suspend fun deleteComment(commentId: Int) {
        request("DELETE", "/api/comments/$commentId", withAuth = true)
    }

    suspend fun toggleFavorite(id: Int): Boolean {
        val json = request("POST", "/api/apps/$id/favorite", withAuth = true)
        // The server flips the state and reports the new value; a missing field reads as false.
        return JSONObject(json).optBoolean("favorited")
    }

    suspend fun toggleInstalled(id: Int): Boolean {
        val json = request("POST", "/api/apps/$id/installed", withAuth = true)
        return JSONObject(json).optBoolean("installed")
    }

    /**
     * Any failure here is swallowed, so counting a download never surfaces an error to the caller.
     */
    suspend fun countDownload(id: Int) {
        try {
            request("POST", "/api/apps/$id/download", withAuth = true)
        } catch (e: Exception) { /* ignore */ }
    }

    /**
     * Only builds the address; no request is made and no token is attached.
     */
    fun downloadUrl(id: Int): String = "$BASE/api/apps/$id/go"

    suspend fun myFavorites(): List<AppItem> {
        val json = request("GET", "/api/my/favorites", withAuth = true)
        val arr = JSONObject(json).optJSONArray("items") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { AppItem.fromJson(arr.optJSONObject(it) ?: return@mapNotNull null) }
    }

    // ---------- 文件上传 / 热词 / 分类 ----------
    suspend fun uploadFile(fileName: String, base64Content: String, mimeType: String): JSONObject {
        val body = JSONObject().apply {
            put("fileName", fileName)
            put("fileContent", base64Content)
            put("mimeType", mimeType)
        }
        val json = request("POST", "/api/cloud/upload", body, withAuth = true)
        return JSONObject(json)
    }

    suspend fun searchHot(): List<String> {
        val json = request("GET", "/api/search/hot")
        val arr = JSONObject(json).optJSONArray("items") ?: JSONArray()
        // Non-object entries are dropped, but an object without "keyword" yields "" rather than
        // being skipped.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("keyword") }
    }

    suspend fun categories(): List<CategoryStat> {
        val json = request("GET", "/api/categories")
        val arr = JSONObject(json).optJSONArray("items") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { CategoryStat.fromJson(arr.optJSONObject(it) ?: return@mapNotNull null) }
    }

    /** 分片上传：init */
    suspend fun multipartInit(fileName: String, fileSize: Long, totalParts: Int, mimeType: String): String {
        val body = JSONObject().apply {
            put("fileName", fileName); put("fileSize", fileSize)
            put("totalParts", totalParts); put("mimeType", mimeType)
        }
        val json = request("POST", "/api/cloud/multipart/init", body, withAuth = true)
        // Unlike the opt* parsing elsewhere, the get* calls throw JSONException if data or
        // uploadId is missing.
        return JSONObject(json).getJSONObject("data").getString("uploadId")
    }

    /** 分片上传：part */
    suspend fun multipartPart(uploadId: String, partNumber: Int, bytes: ByteArray) {
        // Built outside request() because the body is raw octet-stream bytes; the Authorization
        // header is always set from the stored token.
        val url = "$BASE/api/cloud/multipart/part?uploadId=$uploadId&partNumber=$partNumber"
        val req = Request.Builder().url(url)
            .header("Authorization", "Bearer ${getToken()}")
            .post(bytes.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        withContext(Dispatchers.IO) {
            // newBuilder shares the base client's connection pool, while allowing 60 s to connect
            // and 600 s to read or write a large chunk; the error message keeps only the first 100
            // characters of the reply.
            client.newBuilder()
                .connectTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(600, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(600, java.util.concurrent.TimeUnit.SECONDS)
                .build()
                .newCall(req).execute().use { resp ->
                    val text = resp.body?.string() ?: ""
                    if (!resp.isSuccessful) throw ApiException(resp.code, "分片上传失败: ${text.take(100)}")
                }
        }
    }

    /** 分片上传：complete */
    suspend fun multipartComplete(uploadId: String): Pair<String, String> {
        val body = JSONObject().put("uploadId", uploadId)
        val json = request("POST", "/api/cloud/multipart/complete", body, withAuth = true)
        // Reads the fields from a nested "data" object when present, otherwise from the top level;
        // it returns (downloadUrl, id), with "" for any missing field.
        val d = JSONObject(json).let { it.optJSONObject("data") ?: it }
        return d.optString("downloadUrl") to d.optString("id")
    }

    suspend fun stats(): JSONObject {
        // Like searchHot and categories, this call is sent without a token.
        val json = request("GET", "/api/stats")
        return JSONObject(json)
    }

    /**
     * BASE is read once, when the class is loaded, so changing the property afterwards has no
     * effect.
     */
    companion object {
        /** The server's address; the JVM system property applib.base points it elsewhere. */
        val BASE: String = System.getProperty("applib.base") ?: "http://203.0.113.10:50116"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        @Volatile private var INSTANCE: ApiClient? = null
        fun get(context: Context): ApiClient = INSTANCE ?: synchronized(this) {
            // Stores the application context so the singleton never holds a short-lived context;
            // contexts passed in after the first call are ignored.
            INSTANCE ?: ApiClient(context.applicationContext).also { INSTANCE = it }
        }
    }
}
