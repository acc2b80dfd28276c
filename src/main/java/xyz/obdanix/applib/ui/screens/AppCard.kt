/*
 * Shared building blocks for app lists: a card for one AppItem, an icon loader, a list screen with
 * a back button, an empty-state hint and a byte-size formatter. AppCard draws its icon through
 * AppIcon and its size line through formatSize. AppListScreen chooses between loading, empty and
 * list states from its nullable list, and leaves each row to the caller's itemContent, for example
 * AppCard.
 */
package xyz.obdanix.applib.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.Locale
import xyz.obdanix.applib.R
import xyz.obdanix.applib.model.AppItem

/** 应用列表卡片：图标、名称、分类、版本、大小、下载量与评分。 */
@Composable
fun AppCard(app: AppItem, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            AppIcon(app.iconUrl, 56.dp)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text column all the width left after the 56dp icon and the 12dp
            // gap.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(app.name, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // An empty category takes no line at all, rather than leaving a blank one.
                if (app.category.isNotEmpty()) {
                    Text(app.category, fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
                }
                Text(
                    "v${app.version} · ${formatSize(app.sizeBytes)}",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Locale.US keeps a dot as the decimal separator on every device, and %.1f rounds.
                // For example, downloads 120, ratingAvg 3.96 and ratingCount 25 give "下载 120 · ★
                // 4.0 (25)".
                Text(
                    "下载 ${app.downloads} · ★ ${String.format(Locale.US, "%.1f", app.ratingAvg)} (${app.ratingCount})",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/** 应用图标；没有或加载失败时显示应用自己的图标。 */
@Composable
fun AppIcon(url: String, size: Dp) {
    // One painter serves as the image while loading, after a failure and for a null model. The
    // corner radius is a fifth of the size, so 56dp gives 11.2dp.
    val placeholder = painterResource(R.mipmap.ic_launcher)
    // An empty url becomes null, so Coil makes no request and shows the fallback straight away.
    AsyncImage(
        model = url.ifEmpty { null },
        contentDescription = null,
        modifier = Modifier.size(size).clip(RoundedCornerShape(size / 5)),
        placeholder = placeholder,
        error = placeholder,
        fallback = placeholder,
    )
}

/** 有返回按钮的应用列表页：加载中转圈，为空时显示提示。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AppListScreen(
    title: String,
    onBack: () -> Unit,
    apps: List<AppItem>?,
    emptyText: String,
    itemContent: @Composable (AppItem) -> Unit,
) {
    Scaffold(
        topBar = { TopAppBar(title = { Text(title) }, navigationIcon = { BackButtonContent(onBack).Content() }) }
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // null means the list is still loading and empty means it loaded with no results, so
            // callers must pass null, not an empty list, until data arrives.
            when {
                apps == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                apps.isEmpty() -> EmptyHint(emptyText)
                else -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Rows are keyed by id, so ids must be unique within the list; LazyColumn
                    // throws on a duplicate key.
                    items(apps, key = { it.id }) { itemContent(it) }
                }
            }
        }
    }
}

/** 列表为空时居中的提示。 */
@Composable
fun EmptyHint(text: String) {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

/** 字节数按 B、KB、MB、GB 显示。 */
fun formatSize(bytes: Long): String {
    // The value is divided by 1024 while it is at least 1024 and a larger unit exists. Anything
    // from a terabyte up therefore stays in GB, so 2^41 bytes gives "2048.0 GB".
    val units = listOf("B", "KB", "MB", "GB")
    var value = bytes.toDouble()
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // Plain bytes print the exact Long with no decimals, so 1023 gives "1023 B". Larger units get
    // one decimal, so 1536 gives "1.5 KB". Negative input skips the loop and prints as bytes.
    return if (unit == 0) "$bytes B" else String.format(Locale.US, "%.1f %s", value, units[unit])
}
