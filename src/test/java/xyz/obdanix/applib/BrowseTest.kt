/*
 * Drives the home, category, search and favourites screens against the backend. Each class first
 * creates server data in seed(), then clicks through the UI and waits for the seeded names. Every
 * name ends in a value from Backend.newQq(), so the waits and matchers can pick out this test's
 * rows.
 */
package xyz.obdanix.applib

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.robolectric.annotation.Config

/** The home tab's newest apps, hot keywords and categories. */
@Config(qualifiers = "w411dp-h1600dp")
class HomeTest : AppTest() {
    private val keyword = Backend.newQq()
    private val name = "首页应用$keyword"
    override val signIn = Backend.newQq().also { Backend.register(it) }

    override suspend fun seed() {
        Backend.app(Backend.register(), name)
        // Five searches for the keyword give it search counts, so it can show among the home
        // screen's hot keywords, which hotKeywordOpensSearchWithIt clicks.
        repeat(5) { Backend.call("GET", "/api/apps?keyword=$keyword") }
    }

    @Test
    fun hotKeywordOpensSearchWithIt() {
        waitFor(name)
        click(keyword)
        waitGone("最新上架")
        waitFor(name)
        // hasText matches the whole text by default, so the app name containing the keyword does
        // not satisfy this. The node must hold exactly the keyword and must not also carry the
        // 搜索软件 text.
        compose.onNode(hasText(keyword) and hasText("搜索软件").not()).assertExists()
    }

    @Test
    fun categoryTapOpensThatCategory() {
        // The category chip's label starts with its name and an opening parenthesis, so only a
        // substring match finds it.
        waitFor("工具 (", substring = true)
        compose.onNodeWithText("工具 (", substring = true).performClick()
        waitFor(name)
        // After the tap, the 工具 category must be the selected one.
        compose.onNode(hasText("工具") and isSelected()).assertExists()
    }
}

/** The category, search and favourites tabs. */
@Config(qualifiers = "w411dp-h1600dp")
class BrowseTest : AppTest() {
    private val name = "浏览应用" + Backend.newQq()
    override val signIn = Backend.newQq().also { Backend.register(it) }

    override suspend fun seed() {
        // The favourite is added through api, so favouritesTabListsFavourites can expect a count
        // of exactly 1.
        api.toggleFavorite(Backend.app(Backend.register(), name))
    }

    @Test
    fun categoryTabListsItsAppsOrTheEmptyHint() {
        click("分类")
        click("工具")
        waitFor(name)
        click("学习")
        waitFor("\"学习\" 分类下还没有软件")
    }

    @Test
    fun searchFindsAppAndOpensDetail() {
        click("搜索")
        compose.onNodeWithText("搜索软件").performTextInput(name)
        compose.onNodeWithContentDescription("搜索").performClick()
        waitFor("v1.0", substring = true)
        // After typing, the search field also holds the name, so nodes with a set-text action are
        // excluded to click the result row.
        compose.onNode(hasText(name) and hasSetTextAction().not()).performClick()
        waitFor("简介")
    }

    @Test
    fun favoritesTabListsFavourites() {
        click("收藏")
        waitFor("我的收藏 (1)")
        waitFor(name)
    }
}
