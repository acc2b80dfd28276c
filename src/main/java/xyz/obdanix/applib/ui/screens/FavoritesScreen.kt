/*
 * Fetches favorites from the ApiClient when the screen enters composition and shows one of three
 * states: a centered spinner while loading, an empty-state hint, or a padded lazy list of app
 * cards. The list and loading flag are remembered Compose state, so the effect's writes trigger
 * recomposition.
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
import xyz.obdanix.applib.data.ApiClient
import xyz.obdanix.applib.model.AppItem

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(
    api: ApiClient,
    onAppClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    var favorites by remember { mutableStateOf<List<AppItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var refresh by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // Keyed on refresh, so the fetch runs on first composition and again whenever that value
    // changes, cancelling any fetch still in flight.
    LaunchedEffect(refresh) {
        loading = true
        // Any exception becomes an empty list, so a failed request shows the same hint as having
        // no favorites.
        try { favorites = api.myFavorites() } catch (_: Exception) { favorites = emptyList() }
        loading = false
    }

    Column(modifier = modifier.fillMaxSize()) {
        TopAppBar(title = { Text("我的收藏 (${favorites.size})") })

        // Loading is checked first so the initial empty list does not flash the empty hint before
        // the first fetch ends.
        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (favorites.isEmpty()) {
            EmptyHint("还没有收藏的软件，去详情页点个收藏吧")
        } else {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Only the app's id is passed to the caller's click handler.
                items(favorites) { app ->
                    AppCard(app, { onAppClick(app.id) })
                }
            }
        }
    }
}
