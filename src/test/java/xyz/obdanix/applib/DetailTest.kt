/*
 * Covers an app's detail screen for a user and for an admin, and the download service the detail
 * screen starts. The UI tests seed an app owned by another registered user, act on the screen, and
 * check results both on screen and through Backend.call. DownloadTest needs no UI. It uploads
 * bytes, runs DownloadService under Robolectric, and inspects the broadcasts, the saved file and
 * the installer intent.
 */
package xyz.obdanix.applib

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import xyz.obdanix.applib.util.DownloadService

/** The detail of an app, as a user. */
@Config(qualifiers = "w411dp-h1600dp")
class DetailTest : AppTest() {
    private val name = "详情应用" + Backend.newQq()
    override val signIn = Backend.newQq().also { Backend.register(it) }
    /**
     * Filled in by seed() and used for the backend checks made after UI actions.
     */
    private var id = 0

    override suspend fun seed() {
        val other = Backend.register()
        id = Backend.app(other, name)
        // The comment is written by the other user, so no delete button may appear for it.
        Backend.call("POST", "/api/apps/$id/comment", JSONObject().put("content", "别人的评论"), other)
    }

    @Test
    fun detailShowsFactsRatesCommentsAndToggles() {
        click(name)
        waitFor("工具 · v1.0", substring = true)
        waitFor("别人的评论")
        compose.onNodeWithContentDescription("删除评论").assertDoesNotExist()

        compose.onNodeWithContentDescription("4 星").performClick()
        // One 4-star rating from this user gives an average of 4.0 from 1 person.
        waitFor("评分 4.0 (1 人)", substring = true)

        compose.onNodeWithText("写下你的评论").performTextInput("我的评论")
        click("发送")
        // Two comments: the seeded one and this user's own.
        waitFor("评论 (2)")
        // Only this user's own comment has a delete button, so this removes 我的评论.
        compose.onNodeWithContentDescription("删除评论").performClick()
        waitGone("我的评论")

        compose.onNodeWithContentDescription("收藏").performClick()
        waitFor("收藏 1", substring = true)
        compose.onNodeWithContentDescription("已安装").performClick()
        // Polls the backend for up to 60 s until the signed-in user's view of the app reports
        // installed. getToken is a suspend function, so runBlocking bridges it here.
        compose.waitUntil(60_000) {
            Backend.call("GET", "/api/apps/$id", token = kotlinx.coroutines.runBlocking { api.getToken() }).getBoolean("installed")
        }

        // Once the app is gone, a failed toggle leaves the detail screen up.
        Backend.call("DELETE", "/api/apps/$id", token = Backend.adminToken)
        compose.onNodeWithContentDescription("收藏").performClick()
        compose.onNodeWithContentDescription("已安装").performClick()
        // Gives the failing toggle requests time to finish before checking that the screen still
        // shows the detail.
        Thread.sleep(2_000)
        waitFor("别人的评论")
    }
}

/** An admin deletes an app from its detail. */
@Config(qualifiers = "w411dp-h1600dp")
class AdminDetailTest : AppTest() {
    private val name = "待删应用" + Backend.newQq()
    override val signIn = Backend.ADMIN.also { Backend.adminToken }
    private var id = 0

    override suspend fun seed() {
        id = Backend.app(Backend.register(), name)
    }

    @Test
    fun adminDeletesApp() {
        click(name)
        waitFor("删除软件")
        compose.onNodeWithContentDescription("删除软件").performClick()
        waitFor("最新上架")
        waitGone(name)
        // Backend.call must throw for the deleted app's id.
        assertTrue(runCatching { Backend.call("GET", "/api/apps/$id") }.isFailure)
    }
}

/** The download service, started as DetailScreen starts it. */
@RunWith(AndroidJUnit4::class)
class DownloadTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * DownloadService.start only records the start under Robolectric, so the service is built from
     * that recorded intent and its create and startCommand are run by hand. The loop then polls
     * every 20 ms for up to 15 s, idling the main looper so queued broadcasts go out. It stops
     * once any broadcast other than a progress one has been sent, and returns every broadcast.
     */
    private fun download(url: String): List<Intent> {
        DownloadService.start(app, url, "下载测试")
        Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline &&
            shadowOf(app).broadcastIntents.none { it.action != DownloadService.ACTION_PROGRESS }
        ) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return shadowOf(app).broadcastIntents
    }

    @Test
    fun downloadsBroadcastsProgressAndOpensInstaller() {
        val bytes = ByteArray(200_000) { it.toByte() }
        // The server takes the file as base64 JSON and answers with data.downloadUrl.
        val url = Backend.call(
            "POST", "/api/cloud/upload",
            JSONObject().put("fileName", "a.apk").put("fileContent", Base64.getEncoder().encodeToString(bytes)),
            Backend.register()
        ).getJSONObject("data").getString("downloadUrl")
        val sent = download(url)
        // The last progress broadcast must report 100.
        assertEquals(100, sent.last { it.action == DownloadService.ACTION_PROGRESS }.getIntExtra(DownloadService.EXTRA_PROGRESS, 0))
        assertEquals(DownloadService.ACTION_DONE, sent.last().action)
        // The file is saved as filesDir/apk/<title>.apk, with the title passed to start.
        assertTrue(File(app.filesDir, "apk/下载测试.apk").readBytes().contentEquals(bytes))
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content", installer.data!!.scheme)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }

    @Test
    fun failedDownloadBroadcastsError() {
        // A URL for a file that does not exist must end in an error broadcast and start no
        // installer.
        val sent = download(Backend.base + "/files/missing/a.apk")
        assertEquals(DownloadService.ACTION_ERROR, sent.last().action)
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
