/*
 * Gives UI tests a local server and a prepared app session. Backend launches a Python server once,
 * then registers users and submits and reviews apps over HTTP. AppTest clears the app's session,
 * optionally logs in and seeds data, and only then starts MainActivity, because the rule chain
 * puts that setup outside the compose rule. waitFor, waitGone and click poll the UI for up to 60
 * seconds.
 */
package xyz.obdanix.applib

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import xyz.obdanix.applib.data.ApiClient

/** The stand-in server (stubs/server.py), started once per test JVM on a free port. */
object Backend {
    const val ADMIN = "10001"
    /**
     * Thirty-second read timeout for requests to the local server.
     */
    private val http = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build()
    /**
     * Counter for fresh QQ numbers; the first newQq call returns "20001".
     */
    private val ids = AtomicLong(20000)

    /**
     * Port 0 lets the server pick a free port, and the first line it prints, "listening on " plus
     * the port, is read to learn it. The URL is also stored in the applib.base system property.
     */
    val base: String by lazy {
        val process = ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--admin", ADMIN)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // Kills the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val port = process.inputStream.bufferedReader().readLine().removePrefix("listening on ").trim()
        "http://127.0.0.1:$port".also { System.setProperty("applib.base", it) }
    }

    /**
     * The ADMIN number, which the server was started with as admin, is registered on first use.
     */
    val adminToken: String by lazy { register(ADMIN, "管理员") }

    fun call(method: String, path: String, body: JSONObject? = null, token: String = ""): JSONObject {
        // GET sends no body; other methods send the given JSON, or {} when none is given.
        val payload = if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(base + path).method(method, payload)
        if (token.isNotEmpty()) request.header("Authorization", "Bearer $token")
        http.newCall(request.build()).execute().use { resp ->
            val text = resp.body!!.string()
            // Any non-2xx status fails with method, path, code and body in the message.
            check(resp.isSuccessful) { "$method $path -> ${resp.code} $text" }
            return JSONObject(text)
        }
    }

    fun newQq() = ids.incrementAndGet().toString()

    /** Registers qq (password "pw123456") and returns its token. */
    fun register(qq: String = newQq(), nickname: String = "用户$qq"): String =
        call("POST", "/api/auth/register", JSONObject().put("qq", qq).put("password", "pw123456").put("nickname", nickname))
            .getString("token")

    /** Submits an app as the token's user; the admin approves it unless status says otherwise. */
    fun app(token: String, name: String, category: String = "工具", status: String = "approved"): Int {
        val id = call(
            "POST", "/api/apps/submit",
            JSONObject().put("name", name).put("version", "1.0").put("category", category)
                .put("description", "$name 的简介").put("download_url", "$base/files/none"),
            token
        ).getInt("id")
        // A pending app is left unreviewed; any other status, including rejected, is set by the
        // admin.
        if (status != "pending") call("PATCH", "/api/apps/$id/review", JSONObject().put("status", status), adminToken)
        return id
    }
}

/**
 * Starts MainActivity against the stand-in with a fresh session; [signIn] (a QQ registered through
 * Backend) is logged in through ApiClient before the activity starts.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    /**
     * null skips the login.
     */
    open val signIn: String? = null

    /** Runs after the sign-in, before the activity starts. */
    open suspend fun seed() {}

    /**
     * Reading Backend.base first starts the server and sets its system property before
     * ApiClient.get runs.
     */
    val api: ApiClient by lazy { Backend.base; ApiClient.get(ApplicationProvider.getApplicationContext()) }
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = runBlocking {
            api.clearSession()
            signIn?.let { api.login(it, "pw123456") }
            seed()
        }
    }).around(compose)

    /**
     * Matches node text, as a substring if asked, or a content description.
     */
    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(60_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() ||
            compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits until no node's text contains the string.
     */
    fun waitGone(text: String) = compose.waitUntil(60_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    fun click(text: String) {
        // Waits first, so the click does not fail while the screen is still loading.
        waitFor(text)
        compose.onNodeWithText(text).performClick()
    }
}
