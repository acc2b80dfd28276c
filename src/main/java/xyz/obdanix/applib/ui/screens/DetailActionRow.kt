/*
 * Draws one item's action row: an installed toggle, a favorite toggle and a full-width download
 * button, packaged as a class that is invoked as a composable. Each toggle calls the server in the
 * given scope and then bumps the shared refresh counter. The download button starts a best-effort
 * download count in the background, clears downloadError and starts DownloadService at once.
 * downloadProgress and downloadError are states owned by the caller; the row reads both, and only
 * ever writes downloadError to clear it. A browser fallback appears only while downloadError is
 * non-empty.
 */
package xyz.obdanix.applib.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xyz.obdanix.applib.data.ApiClient
import xyz.obdanix.applib.model.AppItem
import xyz.obdanix.applib.util.DownloadService

/**
 * Action row for one item. Installed and favorite changes bump refresh after the server call
 * returns, so anything keyed on it reloads.
 */
internal class DetailActionRow(
    private val scope: CoroutineScope,
    private val client: ApiClient,
    private val item: AppItem,
    private val refresh: MutableState<Int>,
    private val context: Context,
    private val onDownloaded: () -> Unit,
    private val downloadProgress: MutableState<Int?>,
    private val downloadError: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Remembering the handler keeps one lambda across recompositions; refresh is captured
            // as a state object and read at click time, so each bump adds to the current value.
            IconButton(onClick = remember(scope, client, item) {
                {
                    // Any exception is swallowed, so a failed toggle leaves the icon unchanged and
                    // shows no message.
                    scope.launch {
                        // The server toggles the state; remember is keyed on item, so a new item
                        // yields a new handler.
                        try {
                            client.toggleInstalled(item.id)
                            // Runs only if the call above returned; a failure skips the bump.
                            refresh.value = refresh.value + 1
                        } catch (_: Exception) {}
                    }
                }
            }) {
                InstalledIcon(item)
            }

            // This handler follows the installed toggle exactly, and a bump from either button
            // reloads everything keyed on refresh.
            IconButton(onClick = remember(scope, client, item) {
                {
                    scope.launch {
                        try {
                            client.toggleFavorite(item.id)
                            refresh.value = refresh.value + 1
                        } catch (_: Exception) {}
                    }
                }
            }) {
                FavoriteIcon(item)
            }

            // Leaves an 8 dp gap between the icon buttons and the download column.
            Spacer(Modifier.width(8.dp))

            // weight(1f) gives this column all the width the icons leave, so the full-width button
            // fills the rest of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The button is enabled only while downloadProgress is null, so taps are ignored
                // while a progress value is held.
                Button(
                    onClick = remember(scope, client, item, context) {
                        {
                            // Fire-and-forget: the download starts without waiting for this call.
                            scope.launch {
                                // Failures to count the download are swallowed so they never stop it.
                                try { recordDownload(client, item) } catch (_: Exception) {}
                            }
                            // Clearing the error hides the browser fallback below until
                            // downloadError becomes non-empty again.
                            downloadError.value = ""
                            // This runs on the click itself, before the launched recordDownload
                            // coroutine has necessarily started.
                            DownloadService.start(context, item.downloadUrl, item.name)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = downloadProgress.value == null,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    // The button's content is drawn from downloadProgress, so it reflects the
                    // progress state on each recomposition.
                    DownloadButtonContent(item, downloadProgress)
                }

                // An empty string means no error; any other text shows the fallback button.
                if (downloadError.value.isNotEmpty()) {
                    TextButton(
                        onClick = remember(client, item, context, onDownloaded) {
                            {
                                // The fallback opens client.downloadUrl(item.id), not
                                // item.downloadUrl, in whichever app handles ACTION_VIEW.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(client.downloadUrl(item.id))))
                                // onDownloaded runs as soon as startActivity returns, not when the
                                // browser finishes.
                                onDownloaded()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("下载失败，点此用浏览器下载")
                    }
                }
            }
        }
    }
}
