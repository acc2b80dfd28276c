/*
 * Shows the icon chosen for a submission next to a hint line. Both the image and the hint branch
 * on whether the shared Uri state is null: a set Uri is loaded through Coil, and a null one shows
 * a stock placeholder icon. The composable only reads the state and never writes it.
 */
package xyz.obdanix.applib.ui.screens

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image as DefaultImageIcon
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter

// Card content showing the chosen icon (or a placeholder) and a hint text.
@Composable
internal fun ColumnScope.SubmitScreenIconPicker(
    iconUri: MutableState<Uri?>
) {
    Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Reading iconUri.value subscribes this composable to the state, so setting or clearing
        // the Uri recomposes it and swaps between image and placeholder.
        if (iconUri.value != null) {
            // Crop scales the loaded picture to fill the 56dp square and trims the overflow
            // instead of distorting it.
            Image(
                painter = rememberAsyncImagePainter(iconUri.value),
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                contentScale = ContentScale.Crop
            )
        } else {
            Icon(
                imageVector = Icons.Default.DefaultImageIcon,
                contentDescription = null,
                modifier = Modifier.size(40.dp)
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // Uses the same null check as the image, so the hint always matches what is displayed.
        Text(
            text = if (iconUri.value != null) "图标已选，点击更换" else "点击选择软件图标"
        )
    }
}
