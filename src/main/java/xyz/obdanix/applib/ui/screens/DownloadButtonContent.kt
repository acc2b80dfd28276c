/*
 * Fills a button row with one of two layouts chosen by downloadProgress: a spinner with a
 * percentage while a value is present, otherwise a download icon with the item's formatted size.
 */
package xyz.obdanix.applib.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import xyz.obdanix.applib.model.AppItem

@Composable
fun RowScope.DownloadButtonContent(
    item: AppItem,
    downloadProgress: MutableState<Int?>
) {
    // Any non-null value, including 0, counts as downloading; setting it back to null restores the
    // idle label.
    if (downloadProgress.value != null) {
        // No progress value is passed, so the spinner keeps turning and only the text shows the
        // percentage.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
        Spacer(Modifier.width(8.dp))
        Text("下载中 ${downloadProgress.value}%")
    } else {
        Icon(Icons.Default.Download, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("下载 (${formatSize(item.sizeBytes)})")
    }
}
