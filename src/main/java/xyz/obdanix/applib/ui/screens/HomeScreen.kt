/*
 * The home tab: a search field, four site totals, hot search words, category chips and the newest
 * apps. Four requests fill four remembered states once when the screen enters composition, and
 * each section reads its state directly, so sections stay empty or hidden until their data
 * arrives. Navigation goes out as string routes handed to onNavigate, such as "submit" or
 * "search:" plus a keyword, while app and category taps use their own callbacks.
 */
package xyz.obdanix.applib.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import xyz.obdanix.applib.R
import xyz.obdanix.applib.data.ApiClient
import xyz.obdanix.applib.model.AppItem
import xyz.obdanix.applib.model.CategoryStat

/** 首页：搜索框、统计、热搜词、分类与最新上架。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    client: ApiClient,
    onOpenApp: (Int) -> Unit,
    onCategoryTap: (String) -> Unit,
    onNavigate: (String) -> Unit,
) {
    var apps by remember { mutableStateOf<List<AppItem>>(emptyList()) }
    var hot by remember { mutableStateOf<List<String>>(emptyList()) }
    var categories by remember { mutableStateOf<List<CategoryStat>>(emptyList()) }
    // Starts as an empty JSONObject, so the figures read 0 until the stats arrive.
    var stats by remember { mutableStateOf(JSONObject()) }
    var keyword by remember { mutableStateOf("") }

    // Each part loads on its own, so one failed request leaves the others shown.
    LaunchedEffect(Unit) {
        // Only the first element of the listApps result is kept.
        try { apps = client.listApps(sort = "new").first } catch (_: Exception) { }
        try { hot = client.searchHot() } catch (_: Exception) { }
        try { categories = client.categories() } catch (_: Exception) { }
        try { stats = client.stats() } catch (_: Exception) { }
    }
    // Blank input does nothing; otherwise the trimmed keyword goes out as a route, so "  chat "
    // gives "search:chat".
    val search = { if (keyword.isNotBlank()) onNavigate("search:" + keyword.trim()) }
    // Hot words go out unchanged, without the trim and blank check applied to typed input.
    val searchHot: (String) -> Unit = { onNavigate("search:$it") }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(stringResource(R.string.app_name)) },
            actions = {
                IconButton(onClick = { onNavigate("submit") }) { Icon(Icons.Default.Add, "提交软件") }
            }
        )
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                SearchField(keyword, { keyword = it }, search)
            }
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // optInt returns 0 for a missing or non-numeric key, so a partial stats reply
                    // still renders every figure.
                    HomeFigure("软件", stats.optInt("apps"))
                    HomeFigure("用户", stats.optInt("users"))
                    HomeFigure("下载", stats.optInt("downloads"))
                    HomeFigure("评论", stats.optInt("comments"))
                }
            }
            // Hidden while the list is empty, which covers both the time before loading and a
            // failed request.
            if (hot.isNotEmpty()) {
                item {
                    HomeSection("热门搜索")
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(
                            hot.size,
                            key = ItemKeyAt({ it!! }, hot),
                            contentType = ItemContentTypeAt(NullContentType, hot)
                        ) { index -> HotKeywordChip(hot, searchHot)(this, index) }
                    }
                }
            }
            if (categories.isNotEmpty()) {
                item {
                    HomeSection("分类")
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(
                            categories.size,
                            key = ItemKeyAt({ (it as CategoryStat).category }, categories),
                            contentType = ItemContentTypeAt(NullContentType, categories)
                        ) { index ->
                            val c = categories[index]
                            // The label shows the name and count, such as "Tools (12)", but a tap
                            // passes only the name.
                            AssistChip(onClick = { onCategoryTap(c.category) }, label = { Text("${c.category} (${c.count})") })
                        }
                    }
                }
            }
            // This header is always shown, even while the newest-apps list is empty.
            item { HomeSection("最新上架") }
            // The newest apps go straight into the outer LazyColumn rather than a nested list, so
            // they scroll with the rest of the page.
            items(
                apps.size,
                key = ItemKeyAt({ (it as AppItem).id }, apps),
                contentType = ItemContentTypeAt(ItemsDefaultContentType, apps)
            ) { index ->
                val app = apps[index]
                // Opening an app passes only its id.
                AppCard(app) { onOpenApp(app.id) }
            }
        }
    }
}

/**
 * A bold section title with 4dp of padding above and below.
 */
@Composable
private fun HomeSection(title: String) {
    Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 4.dp))
}

/**
 * One site total: the number in the primary colour above its label, centred in a column.
 */
@Composable
private fun HomeFigure(label: String, value: Int) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$value", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Text(label, fontSize = 12.sp)
    }
}
