/*
 * Lists apps awaiting review for an admin, each in a card whose content comes from
 * AppItemCardContent. The fetch is keyed on refresh, and the same refresh state, coroutine scope
 * and client are passed into every card, so any change to refresh reloads the pending list.
 */
package xyz.obdanix.applib.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import xyz.obdanix.applib.data.ApiClient
import xyz.obdanix.applib.model.AppItem

/** 审核（管理员）：待审应用，逐个通过或拒绝。 */
@Composable
fun ReviewScreen(client: ApiClient, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val refresh = remember { mutableStateOf(0) }
    var apps by remember { mutableStateOf<List<AppItem>?>(null) }

    // A failed fetch shows the empty hint rather than an error.
    LaunchedEffect(refresh.value) {
        apps = try { client.listApps(onlyPending = true).first } catch (_: Exception) { emptyList() }
    }

    AppListScreen("审核投稿", onBack, apps, "没有待审核的软件") { app ->
        Card(Modifier.fillMaxWidth()) {
            with(AppItemCardContent(app, scope, client, refresh)) { Content() }
        }
    }
}
