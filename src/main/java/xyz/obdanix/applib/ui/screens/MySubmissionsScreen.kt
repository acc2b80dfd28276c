/*
 * Shows the signed-in user's own submissions, each under a coloured line naming its review status.
 * The list is filled once by a single listApps(onlyMine = true) call, and any failure yields an
 * empty list instead of an error.
 */
package xyz.obdanix.applib.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import xyz.obdanix.applib.data.ApiClient
import xyz.obdanix.applib.model.AppItem

/** 我的提交：各投稿及其审核状态。 */
@Composable
fun MySubmissionsScreen(client: ApiClient, onBack: () -> Unit, onOpenApp: (Int) -> Unit) {
    // null means still loading, which AppListScreen receives as distinct from an empty result.
    var apps by remember { mutableStateOf<List<AppItem>?>(null) }

    LaunchedEffect(Unit) {
        apps = try { client.listApps(onlyMine = true).first } catch (_: Exception) { emptyList() }
    }

    // Any status other than "approved" or "rejected" is shown as still under review.
    AppListScreen("我的提交", onBack, apps, "还没有提交过软件") { app ->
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
