package xyz.obdanix.applib.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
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

/** 审核（管理员）：待审应用，逐个通过或拒绝。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewScreen(client: ApiClient, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val refresh = remember { mutableStateOf(0) }
    var apps by remember { mutableStateOf<List<AppItem>?>(null) }

    LaunchedEffect(refresh.value) {
        apps = try { client.listApps(onlyPending = true).first } catch (_: Exception) { emptyList() }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("审核投稿") }, navigationIcon = { BackButtonContent(onBack).Content() }) }
    ) { padding ->
        val list = apps
        Box(Modifier.padding(padding)) {
            when {
                list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                list.isEmpty() -> EmptyHint("没有待审核的软件")
                else -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    items(list, key = { it.id }) { app ->
                        Card(Modifier.fillMaxWidth()) {
                            with(AppItemCardContent(app, scope, client, refresh)) { Content() }
                        }
                    }
                }
            }
        }
    }
}
