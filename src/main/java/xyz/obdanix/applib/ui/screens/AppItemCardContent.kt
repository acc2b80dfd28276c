/*
 * Renders a review card for one pending AppItem: its name, a line with category, version and
 * submitter QQ, an optional description, and approve and reject buttons. Each button launches a
 * coroutine on the given scope that calls ApiClient.reviewApp with the item's id and the decision
 * "approved" or "rejected", then increments the shared refresh counter. Because refresh is a
 * MutableState, any composable reading it recomposes when it changes. Content is an extension on
 * ColumnScope, so it can only be called from inside a Column.
 */
package xyz.obdanix.applib.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xyz.obdanix.applib.data.ApiClient
import xyz.obdanix.applib.model.AppItem

/** 待审应用卡片 */
internal class AppItemCardContent(
    private val app: AppItem,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val refresh: MutableState<Int>
) {
    @Composable
    fun ColumnScope.Content() {
        // The inner Column lays the card's rows out vertically with 16dp padding on every side.
        Column(Modifier.padding(16.dp)) {
            Text(app.name, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // With category "Tools" and version "1.2" this reads "Tools · v1.2 · 提交者 QQ " followed
            // by the submitter number.
            Text(
                "${app.category} · v${app.version} · 提交者 QQ ${app.submitterQq}",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The description and its 8dp spacer are both skipped when it is empty, so no blank
            // gap is left.
            if (app.description.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // Descriptions longer than three lines are cut off.
                Text(
                    app.description,
                    fontSize = 13.sp,
                    maxLines = 3
                )
            }
            Spacer(Modifier.height(12.dp))
            Row {
                // Both buttons take weight 1f, so they split the row's width equally after the 8dp
                // spacer.
                Button(
                    onClick = {
                        scope.launch {
                            // Any exception from the call is swallowed, and the user sees no error
                            // message.
                            try {
                                api.reviewApp(app.id, "approved")
                                // Bumped only after reviewApp returns; if it throws, the failure is
                                // dropped and no refresh is signalled.
                                refresh.value += 1
                            } catch (_: Exception) {}
                        }
                    },
                    modifier = Modifier.weight(1f)
                ) { Text("通过") }
                Spacer(Modifier.width(8.dp))
                // Red outlined styling sets rejection apart from the filled approve button.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            try {
                                // Rejection follows the same call-then-refresh steps, sending
                                // "rejected" instead.
                                api.reviewApp(app.id, "rejected")
                                refresh.value += 1
                            } catch (_: Exception) {}
                        }
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.Red)
                ) { Text("拒绝") }
            }
        }
    }
}
