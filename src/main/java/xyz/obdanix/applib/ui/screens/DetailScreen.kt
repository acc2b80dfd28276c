/*
 * Shows one app's details, loaded by id, with action buttons, screenshots, rating stars and a
 * comment list with a send box. A single counter, refresh, drives reloads: the load effect is
 * keyed on it, and a sent comment, a deleted comment, a finished download and DetailActionRow's
 * toggles all bump it so getApp runs again. Download progress and errors arrive as DownloadService
 * broadcasts and land in two states shared with DetailActionRow. That row disables its button
 * while progress is set and shows a browser link after an error. One error string covers both a
 * failed first load, which replaces the content, and later failures, which appear under the
 * header.
 */
package xyz.obdanix.applib.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import xyz.obdanix.applib.data.ApiClient
import xyz.obdanix.applib.model.AppItem
import xyz.obdanix.applib.util.DownloadService

/** 应用详情：信息、操作、截图、评分、评论，管理员可删除。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailScreen(
    client: ApiClient,
    appId: Int,
    isAdmin: Boolean,
    devQq: String,
    onBack: () -> Unit,
    onReport: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A bare MutableState rather than a delegated var, because the same object is handed to
    // DetailActionRow and to the broadcast receiver, which bump it from outside. Any increment
    // re-keys the load effect below.
    val refresh = remember { mutableStateOf(0) }
    // null means no download is running. DetailActionRow enables its download button only while
    // this is null; the receiver sets it from progress broadcasts and clears it on done or error.
    val downloadProgress = remember { mutableStateOf<Int?>(null) }
    // Empty means no failed download. A non-empty value makes DetailActionRow show the browser
    // fallback link, and that row clears it when a new download starts.
    val downloadError = remember { mutableStateOf("") }
    // Keeps the last loaded value while a reload runs, so a refresh leaves the page on screen
    // instead of falling back to the spinner. It is null only until the first load succeeds.
    var item by remember { mutableStateOf<AppItem?>(null) }
    // Written by failed loads, deletes and comments, and cleared only by a successful load.
    var error by remember { mutableStateOf("") }
    var commentText by remember { mutableStateOf("") }

    // Runs on first composition and restarts whenever appId or refresh changes, cancelling any
    // load still running, so the latest request's result is the one kept.
    LaunchedEffect(appId, refresh.value) {
        try {
            item = client.getApp(appId)
            error = ""
        } catch (e: CancellationException) {
            // Catching this as a plain Exception would show a cancelled load as an error message,
            // so it is rethrown before the general branch.
            throw e // a newer load replaced this one
        } catch (e: Exception) {
            // A failed reload keeps the old item, so this message appears under the header rather
            // than replacing the page.
            error = e.message ?: "加载失败"
        }
    }

    // Keyed on context only, so the receiver is registered once and survives recompositions. It
    // writes straight into the remembered state objects, which stay the same across
    // recompositions.
    DisposableEffect(context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                when (intent.action) {
                    // A progress broadcast without the extra reads as 0, which still counts as a
                    // running download.
                    DownloadService.ACTION_PROGRESS ->
                        downloadProgress.value = intent.getIntExtra(DownloadService.EXTRA_PROGRESS, 0)
                    // Clearing progress re-enables the download button, and the bump reloads the
                    // app so the figures shown come from the server again.
                    DownloadService.ACTION_DONE -> {
                        downloadProgress.value = null
                        refresh.value++
                    }
                    // Progress is cleared here too, so the button is usable again next to the
                    // fallback link. A missing error extra becomes the generic text.
                    DownloadService.ACTION_ERROR -> {
                        downloadProgress.value = null
                        downloadError.value = intent.getStringExtra(DownloadService.EXTRA_ERROR) ?: "下载失败"
                    }
                }
            }
        }
        // The filter lists exactly the three actions the when above handles.
        val filter = IntentFilter().apply {
            addAction(DownloadService.ACTION_PROGRESS)
            addAction(DownloadService.ACTION_DONE)
            addAction(DownloadService.ACTION_ERROR)
        }
        // Registered as not exported, so broadcasts sent by other apps are not delivered to it.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // As the block's last expression, this is the DisposableEffect result, which runs when
        // context changes or the screen leaves composition.
        UnregisterReceiverEffect(context, receiver)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(item?.name ?: "软件详情", maxLines = 1) },
                navigationIcon = { BackButtonContent(onBack).Content() },
                actions = {
                    IconButton(onClick = onReport) { Icon(Icons.Default.Flag, "举报") }
                    if (isAdmin) {
                        // Shown only to admins. onBack runs only after deleteApp returns; on
                        // failure the user stays on this page and the message appears under the
                        // header.
                        IconButton(onClick = {
                            scope.launch {
                                try {
                                    client.deleteApp(appId)
                                    onBack()
                                } catch (e: Exception) {
                                    error = e.message ?: "删除失败"
                                }
                            }
                        }) { Icon(Icons.Default.Delete, "删除软件") }
                    }
                }
            )
        }
    ) { padding ->
        val app = item
        // Until the first load succeeds, this shows the error text if that load failed, or a
        // spinner otherwise. return@Scaffold skips the rest of the content.
        if (app == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (error.isNotEmpty()) Text(error) else CircularProgressIndicator()
            }
            return@Scaffold
        }
        // Each block is its own lazy item; screenshots and tags appear only when they are
        // non-empty.
        LazyColumn(
            modifier = Modifier.padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AppIcon(app.iconUrl, 72.dp)
                    Spacer(Modifier.width(16.dp))
                    Column {
                        Text(app.name, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Text("${app.category} · v${app.version} · ${formatSize(app.sizeBytes)}", fontSize = 13.sp)
                        Text(
                            "下载 ${app.downloads} 次 · 评分 ${String.format(Locale.US, "%.1f", app.ratingAvg)}" +
                                " (${app.ratingCount} 人) · 收藏 ${app.favCount}",
                            fontSize = 13.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // Only errors raised after a successful load reach this line, because a first-load
                // error is shown by the branch above instead.
                if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
            }
            item {
                // A new DetailActionRow is built on each recomposition of this item and invoked at
                // once with (). It shares the refresh, progress and error states, and its browser
                // fallback bumps refresh through onDownloaded.
                DetailActionRow(
                    scope, client, app, refresh, context,
                    onDownloaded = { refresh.value++ },
                    downloadProgress = downloadProgress,
                    downloadError = downloadError,
                )()
            }
            if (app.screenshots.isNotEmpty()) {
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each screenshot slot gets the whole list and its own index, and is
                        // invoked with this LazyItemScope as receiver.
                        items(app.screenshots.size) { index -> DetailImageItem(app.screenshots, context)(this, index) }
                    }
                }
            }
            item {
                Text("简介", fontWeight = FontWeight.Bold)
                // An empty description shows placeholder text instead of a blank line.
                Text(app.description.ifEmpty { "暂无简介" })
                if (app.tags.isNotEmpty()) {
                    // Tags are shown with a leading # and joined by two spaces, so [a, b] gives
                    // "#a  #b".
                    Text(app.tags.joinToString("  ") { "#$it" }, color = MaterialTheme.colorScheme.primary)
                }
            }
            item {
                Text("评分", fontWeight = FontWeight.Bold)
                Row {
                    (1..5).forEach { star ->
                        IconButton(onClick = {
                            scope.launch {
                                // Each of the five buttons sends its own star value, and refresh
                                // is passed along. Failures are ignored, so a failed rating leaves
                                // the screen as it was.
                                try { rateApp(client, app, star, refresh) } catch (_: Exception) { }
                            }
                        }) { StarIcon(star, app)() }
                    }
                }
            }
            item {
                // The count is the size of the comment list in the last loaded item, so it changes
                // only after a reload.
                Text("评论 (${app.comments.size})", fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = commentText,
                        onValueChange = { commentText = it },
                        placeholder = { Text("写下你的评论") },
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(8.dp))
                    // Input that is blank after trimming sends nothing and shows no message.
                    Button(onClick = {
                        val content = commentText.trim()
                        if (content.isNotEmpty()) {
                            scope.launch {
                                try {
                                    client.comment(appId, content)
                                    // The box is cleared only after the server accepts the
                                    // comment, so text that failed to send stays for another try.
                                    // The reload then brings the new comment into the list.
                                    commentText = ""
                                    refresh.value++
                                } catch (e: Exception) {
                                    error = e.message ?: "评论失败"
                                }
                            }
                        }
                    }) { Text("发送") }
                }
            }
            // Keyed by comment id, which must be unique within the list; duplicate keys make
            // LazyColumn throw.
            items(app.comments, key = { it.id }) { c ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // An empty nickname falls back to the QQ number, so qq 12345 shows as "QQ
                        // 12345".
                        Text(c.nickname.ifEmpty { "QQ ${c.qq}" }, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        Text(c.createdAt, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(c.content)
                    }
                    // The delete button appears for admins, or when the comment's qq equals the
                    // devQq passed in.
                    if (isAdmin || c.qq == devQq) {
                        IconButton(onClick = {
                            scope.launch {
                                try {
                                    // The comment disappears only after the refresh reload; on
                                    // failure it stays, and the message appears under the header.
                                    client.deleteComment(c.id)
                                    refresh.value++
                                } catch (e: Exception) {
                                    error = e.message ?: "删除失败"
                                }
                            }
                        }) { Icon(Icons.Default.Delete, "删除评论") }
                    }
                }
                HorizontalDivider()
            }
        }
    }
}
