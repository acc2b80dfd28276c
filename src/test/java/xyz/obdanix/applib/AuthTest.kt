/*
 * Drives sign-in, registration, profile edits, tab switching and session restore through the UI
 * against Backend. Each class extends AppTest and picks its signIn account, and RestoreTest
 * renames the user on the server in seed, before the activity starts.
 */
package xyz.obdanix.applib

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Test

/** Splash, sign-in and registration, with no saved session. */
class AuthTest : AppTest() {
    /**
     * Types into the field showing that label; the text is appended to what the field already
     * holds.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    @Test
    fun splashGivesWayToSignIn() {
        // With the clock stopped the splash cannot finish, so its title must be present and the
        // sign-in field absent.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("APK 应用库").assertExists()
        compose.onNodeWithText("QQ号").assertDoesNotExist()
        compose.mainClock.autoAdvance = true
        waitFor("QQ号")
        // Without a saved session the splash leads to sign-in, not the home tab.
        compose.onNodeWithText("首页").assertDoesNotExist()
    }

    @Test
    fun registeringOpensHome() {
        click("没有账号？去注册")
        type("QQ号", Backend.newQq())
        type("密码", "secret1")
        type("昵称", "新用户")
        click("注册")
        waitFor("最新上架")
        compose.onNodeWithText("首页").assertExists()
    }

    @Test
    fun loginRefusesEmptyFieldsAndShowsServerMessage() {
        val qq = Backend.newQq()
        Backend.register(qq)
        click("登录")
        // Empty fields are refused before any request is made.
        waitFor("请输入QQ号和密码")
        type("QQ号", qq)
        type("密码", "wrong")
        click("登录")
        waitFor("QQ号或密码错误")
        // Cleared first because typing would append to the wrong password.
        compose.onNodeWithText("密码").performTextClearance()
        type("密码", "pw123456")
        click("登录")
        waitFor("最新上架")
    }
}

/** The profile and the bottom bar. */
class SessionTest : AppTest() {
    private val qq = Backend.newQq()
    /**
     * Registered with the nickname 旧昵称 while the test object is built, before the rule logs it in.
     */
    override val signIn = qq.also { Backend.register(it, "旧昵称") }

    @Test
    fun nicknameIsSavedAndLogoutReturnsToSignIn() {
        click("我的")
        waitFor("旧昵称")
        compose.onNodeWithContentDescription("编辑昵称").performClick()
        compose.onNodeWithText("新昵称").performTextClearance()
        compose.onNodeWithText("新昵称").performTextInput("改过的昵称")
        click("保存")
        // The dialog's title disappearing shows that saving closed it.
        waitGone("修改昵称")
        waitFor("改过的昵称")
        click("退出登录")
        waitFor("QQ号")
    }

    @Test
    fun bottomBarSwitchesTabs() {
        waitFor("最新上架")
        click("分类")
        waitFor("全部")
        click("搜索")
        waitFor("搜索软件")
        click("收藏")
        waitFor("我的收藏", substring = true)
        click("我的")
        waitFor("我的提交")
        click("首页")
        waitFor("最新上架")
    }
}

/** A saved session skips sign-in, and the profile is refreshed from the server. */
class RestoreTest : AppTest() {
    private val qq = Backend.newQq()
    override val signIn = qq.also { Backend.register(it, "旧昵称") }

    override suspend fun seed() {
        // A separate server login renames the user after the app has logged in, so the app's saved
        // profile still holds the old name.
        val token = Backend.call("POST", "/api/auth/login", JSONObject().put("qq", qq).put("password", "pw123456")).getString("token")
        Backend.call("POST", "/api/auth/nickname", JSONObject().put("nickname", "服务器昵称"), token)
    }

    @Test
    fun savedSessionSkipsSignInAndRefreshesProfile() {
        click("我的")
        waitFor("服务器昵称")
        compose.onNodeWithText("QQ号").assertDoesNotExist()
        // A non-admin user sees no review entry.
        compose.onNodeWithText("审核投稿").assertDoesNotExist()
    }
}
