/*
 * Covers the admin's review queue and a user's own submissions. Each class seeds apps with chosen
 * statuses through Backend.app, walks the 我的 tab to the list, and checks both the labels on screen
 * and the status stored on the server.
 */
package xyz.obdanix.applib

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** An admin reviews pending submissions. */
@Config(qualifiers = "w411dp-h1600dp")
class ReviewTest : AppTest() {
    override val signIn = Backend.ADMIN.also { Backend.adminToken }
    private val older = "待审甲" + Backend.newQq()
    private val newer = "待审乙" + Backend.newQq()
    /**
     * The ids are kept in seed order: older at index 0, newer at index 1.
     */
    private val ids = mutableListOf<Int>()

    override suspend fun seed() {
        val token = Backend.register()
        ids += Backend.app(token, older, status = "pending")
        ids += Backend.app(token, newer, status = "pending")
    }

    /**
     * Reads the stored status with the admin token, since pending and rejected apps are fetched
     * here too.
     */
    private fun status(id: Int) = Backend.call("GET", "/api/apps/$id", token = Backend.adminToken).getString("status")

    @Test
    fun adminApprovesAndRejects() {
        click("我的")
        click("审核投稿")
        waitFor(older, substring = true)
        // The newest pending app comes first.
        compose.onAllNodesWithText("通过")[0].performClick()
        // The first 通过 button belongs to the newer app, so that is the one approved.
        waitGone(newer)
        assertEquals("approved", status(ids[1]))
        // With newer gone, the first 拒绝 button now belongs to older.
        compose.onAllNodesWithText("拒绝")[0].performClick()
        waitGone(older)
        assertEquals("rejected", status(ids[0]))
    }
}

/** My submissions with their status. */
@Config(qualifiers = "w411dp-h1600dp")
class MySubmissionsTest : AppTest() {
    override val signIn = Backend.newQq().also { Backend.register(it) }
    private val tag = Backend.newQq()

    override suspend fun seed() {
        // The apps are created with the signed-in user's own token, so they belong to that user
        // and appear under 我的提交.
        val token = api.getToken()
        Backend.app(token, "审核中$tag", status = "pending")
        Backend.app(token, "已通过$tag")
        Backend.app(token, "已拒绝$tag", status = "rejected")
    }

    @Test
    fun listShowsStatusesAndOpensDetail() {
        click("我的")
        click("我的提交")
        // Each row shows the name, a full-width colon, and the status label.
        waitFor("审核中$tag：审核中")
        waitFor("已通过$tag：已通过")
        waitFor("已拒绝$tag：已拒绝")
        click("审核中$tag")
        waitFor("简介")
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("审核中$tag：审核中")
    }
}
