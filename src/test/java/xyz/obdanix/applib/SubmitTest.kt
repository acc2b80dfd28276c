/*
 * Submits an app through the form and checks what the server stored. Fake content URIs are
 * registered with the shadow content resolver. pick() answers each file chooser with one of those
 * URIs, and mine() reads the user's own apps back through the API. The order matters: streams are
 * registered before any pick, an empty form is rejected first, and the full form is then sent.
 */
package xyz.obdanix.applib

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Submitting an app with an APK, an icon and a screenshot. */
@Config(qualifiers = "w411dp-h1600dp")
class SubmitTest : AppTest() {
    override val signIn = Backend.newQq().also { Backend.register(it) }
    /**
     * Content URIs with their bytes; the APK is 50,000 bytes of i % 7.
     */
    private val files = mapOf(
        "content://test.files/app.apk" to ByteArray(50_000) { (it % 7).toByte() },
        "content://test.files/icon.png" to byteArrayOf(1, 2, 3),
        "content://test.files/shot.png" to byteArrayOf(4, 5, 6, 7),
    )

    /**
     * Lists only the signed-in user's apps, whatever their status.
     */
    private fun mine() = Backend.call("GET", "/api/apps?only_mine=true", token = runBlocking { api.getToken() })
        .getJSONArray("items")

    /**
     * The button launches a chooser for a result. The shadow captures that request and returns
     * RESULT_OK with the given URI, then the test waits for the form to update.
     */
    private fun pick(button: String, uri: String) {
        click(button)
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
        compose.waitForIdle()
    }

    @Test
    fun submissionUploadsFilesAndReturnsToProfile() {
        files.forEach { (uri, bytes) ->
            shadowOf(compose.activity.contentResolver).registerInputStream(Uri.parse(uri), ByteArrayInputStream(bytes))
        }
        waitFor("最新上架")
        compose.onNodeWithContentDescription("提交软件").performClick()
        click("提交审核")
        // Without a name the form shows a validation error, and nothing reaches the server.
        waitFor("请填写软件名称")
        assertEquals(0, mine().length())

        compose.onNodeWithText("软件名称").performTextInput("提交的应用")
        compose.onNodeWithText("软件分类").performClick()
        click("开发")
        pick("选择 APK 文件", "content://test.files/app.apk")
        pick("点击选择软件图标", "content://test.files/icon.png")
        // The button label includes the number of screenshots picked, 0 before this pick.
        pick("选择截图（已选 0 张）", "content://test.files/shot.png")
        click("提交审核")
        waitFor("我的提交")

        val app = mine().getJSONObject(0)
        assertEquals("提交的应用", app.getString("name"))
        assertEquals("开发", app.getString("category"))
        assertEquals("pending", app.getString("status"))
        // The stored size equals the APK's 50,000 bytes.
        assertEquals(50_000, app.getInt("size_bytes"))
        // Each stored URL must serve back exactly the bytes picked for it.
        assertTrue(URL(app.getString("download_url")).readBytes().contentEquals(files.getValue("content://test.files/app.apk")))
        assertTrue(URL(app.getString("icon_url")).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        assertTrue(URL(app.getJSONArray("screenshots").getString(0)).readBytes().contentEquals(byteArrayOf(4, 5, 6, 7)))
    }
}
