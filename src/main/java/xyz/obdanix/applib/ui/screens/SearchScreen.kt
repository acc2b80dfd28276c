/*
 * Runs keyword search: the field edits keyword, and only an explicit search copies it, trimmed,
 * into query and bumps a counter, which together key the fetch. Hot keywords load once and show as
 * chips while the field is blank; tapping one fills the field and searches it. Results go null
 * while a search runs, so a spinner shows, then the hits or an empty hint.
 */
package xyz.obdanix.applib.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import xyz.obdanix.applib.data.ApiClient
import xyz.obdanix.applib.model.AppItem

/** 搜索页：关键词搜索，未输入时显示热搜词。 */
@Composable
fun SearchScreen(
    client: ApiClient,
    initialKeyword: String,
    onOpenApp: (Int) -> Unit,
) {
    // Both keyword and query reset when initialKeyword changes, so opening the screen with a new
    // word starts that search at once.
    var keyword by remember(initialKeyword) { mutableStateOf(initialKeyword) }
    // The searched keyword and a counter, so searching the same word again reloads.
    var query by remember(initialKeyword) { mutableStateOf(initialKeyword.trim()) }
    var searches by remember { mutableStateOf(0) }
    var results by remember { mutableStateOf<List<AppItem>?>(null) }
    var hot by remember { mutableStateOf<List<String>>(emptyList()) }

    LaunchedEffect(Unit) {
        // A failed hot-word load leaves the chip row empty.
        try { hot = client.searchHot() } catch (_: Exception) { }
    }
    LaunchedEffect(query, searches) {
        // A blank query, as on first open with no initial word, fetches nothing and leaves results
        // as they were.
        if (query.isEmpty()) return@LaunchedEffect
        // Cleared first so the spinner replaces the previous hits while loading.
        results = null
        results = try {
            client.listApps(keyword = query).first
        } catch (e: CancellationException) {
            throw e // a newer search replaced this one
        } catch (_: Exception) {
            emptyList()
        }
    }
    // With "  wifi " typed, query becomes "wifi"; the counter increase reruns the effect even when
    // the word is unchanged.
    val search = { query = keyword.trim(); searches += 1 }
    // Hot words are used as they are, without trimming.
    val searchHot: (String) -> Unit = { keyword = it; query = it; searches += 1 }

    Column(Modifier.fillMaxSize()) {
        SearchField(keyword, { keyword = it }, search, Modifier.padding(16.dp))
        val list = results
        // Order matters: a blank field shows the hot row even when an earlier query has results,
        // and those results come back once text is typed again.
        when {
            keyword.isBlank() -> LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(hot.size, key = ItemKeyAt({ it!! }, hot)) { index -> HotKeywordChip(hot, searchHot)(this, index) }
            }
            // Text typed but never searched shows nothing below the field.
            query.isEmpty() -> Unit
            list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            list.isEmpty() -> EmptyHint("没有找到与「$query」相关的软件")
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Rows are keyed by app id, and each row opens its app by that id.
                items(
                    list.size,
                    key = SearchItemKey({ it.id }, list),
                    contentType = SearchItemContentType({ null }, list)
                ) { index -> SearchItemContent(list) { onOpenApp(it.id) }(this, index) }
            }
        }
    }
}

/** 搜索框：回车或点搜索图标时调用 onSearch。 */
@Composable
internal fun SearchField(keyword: String, onChange: (String) -> Unit, onSearch: () -> Unit, modifier: Modifier = Modifier) {
    // The trailing icon and the keyboard's search action call the same onSearch.
    OutlinedTextField(
        value = keyword,
        onValueChange = onChange,
        placeholder = { Text("搜索软件") },
        singleLine = true,
        trailingIcon = { IconButton(onClick = onSearch) { Icon(Icons.Default.Search, "搜索") } },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        modifier = modifier.fillMaxWidth()
    )
}
