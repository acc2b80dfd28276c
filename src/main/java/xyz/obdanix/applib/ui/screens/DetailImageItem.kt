/*
 * Shows one string from the list as a 160dp rounded, cropped thumbnail loaded through Coil.
 * Tapping it runs an ImageClickAction built from the context and that string.
 */
package xyz.obdanix.applib.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

class DetailImageItem(
    private val items: List<String>,
    private val context: Context
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the list lookup throws
        // IndexOutOfBoundsException.
        val img = items[index]
        val imgModifier = Modifier
            .size(160.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(
                onClick = remember(context, img) {
                    ImageClickAction(context, img)
                }
            )
        // If loading fails, the platform gallery icon is drawn; Crop fills the square and trims
        // any overflow.
        AsyncImage(
            model = img,
            contentDescription = null,
            modifier = imgModifier,
            error = painterResource(android.R.drawable.ic_menu_gallery),
            contentScale = ContentScale.Crop
        )
    }

}
