package xyz.obdanix.applib.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.obdanix.applib.data.ApiClient
import xyz.obdanix.applib.model.AppItem

/** 我的提交：各投稿及其审核状态。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MySubmissionsScreen(client: ApiClient, onBack: () -> Unit, onOpenApp: (Int) -> Unit) {
    var apps by remember { mutableStateOf<List<AppItem>?>(null) }

    LaunchedEffect(Unit) {
        apps = try { client.listApps(onlyMine = true).first } catch (_: Exception) { emptyList() }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("我的提交") }, navigationIcon = { BackButtonContent(onBack).Content() }) }
    ) { padding ->
        val list = apps
        Box(Modifier.padding(padding)) {
            when {
                list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                list.isEmpty() -> EmptyHint("还没有提交过软件")
                else -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    items(list, key = { it.id }) { app ->
                        val (label, color) = when (app.status) {
                            "approved" -> "已通过" to Color(0xFF2E7D32)
                            "rejected" -> "已拒绝" to Color(0xFFC62828)
                            else -> "审核中" to Color(0xFFEF6C00)
                        }
                        Column {
                            Text("${app.name}：$label", color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            AppCard(app) { onOpenApp(app.id) }
                        }
                    }
                }
            }
        }
    }
}
