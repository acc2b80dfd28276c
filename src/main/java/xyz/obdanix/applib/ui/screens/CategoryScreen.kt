/*
 * Shows a row of fixed category tabs above the apps of the selected category, reloading the list
 * whenever the selection changes. The selection starts from initialCategory or "全部", follows later
 * non-null initialCategory values, and changes when a tab is tapped. Each load shows a spinner
 * until it finishes, and any non-cancellation failure in either API call leaves an empty list.
 */
package xyz.obdanix.applib.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import xyz.obdanix.applib.data.ApiClient
import xyz.obdanix.applib.model.AppItem
import xyz.obdanix.applib.model.CategoryStat

/** 固定的分类顺序。 */
private val ALL_CATEGORIES = listOf("全部", "工具", "游戏", "学习", "创作", "网络", "开发", "摄影", "音乐", "安全", "办公", "系统", "阅读", "社交", "其他")

/** 投稿可选的分类：固定顺序中除去「全部」。 */
internal val appCategories = ALL_CATEGORIES.drop(1)

/** 综合分类页：横向分类 Tab + 对应应用列表。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryScreen(
    api: ApiClient,
    initialCategory: String? = null,
    onAppClick: (id: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember has no key, so initialCategory only seeds the first composition; the effect below
    // applies its later changes.
    var selected by remember { mutableStateOf(initialCategory ?: "全部") }
    var apps by remember { mutableStateOf<List<AppItem>>(emptyList()) }
    var stats by remember { mutableStateOf<List<CategoryStat>>(emptyList()) }
    // Starts true so the spinner shows before the first load completes.
    var loading by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    // 外部传入分类变化时同步
    LaunchedEffect(initialCategory) { if (initialCategory != null) selected = initialCategory }

    // 分类变化时加载
    LaunchedEffect(selected) {
        // The effect restarts on every new selection, cancelling the previous load coroutine
        // before this one runs.
        loading = true
        try {
            // The second value of the returned pair is discarded.
            val (list, _) = api.listApps(category = selected)
            apps = list
            // 单独拿分类统计
            stats = api.categories()
        } catch (e: CancellationException) {
            // A load cancelled by a newer selection must not empty the newer list.
            throw e
        } catch (_: Exception) { apps = emptyList() }
        // Reached after success or an ordinary failure; a cancelled load rethrows first and skips
        // this, leaving the flag to the newer load.
        loading = false
    }

    Column(modifier = modifier.fillMaxSize()) {
        TopAppBar(title = { Text("分类") })

        // A selection outside the fixed list, such as an initialCategory of "foo", gives indexOf
        // -1, which becomes 0 here; no tab then matches selected, but the list still loads "foo".
        val selectedIndex = ALL_CATEGORIES.indexOf(selected).coerceAtLeast(0)
        ScrollableTabRow(
            selectedTabIndex = selectedIndex,
            edgePadding = 8.dp,
        ) {
            ALL_CATEGORIES.forEach { cat ->
                Tab(
                    selected = selected == cat,
                    onClick = { selected = cat },
                    text = {
                        Text(cat)
                    },
                )
            }
        }

        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (apps.isEmpty()) {
            EmptyHint("\"$selected\" 分类下还没有软件")
        } else {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each card receives a copy with a blank category, while the click reports the
                // original item's id.
                items(apps) { app ->
                    AppCard(app = app.copy(category = ""), onClick = { onAppClick(app.id) })
                }
            }
        }
    }
}
