/*
 * Draws one star of a rating row, filled and tinted when its position is within the item's own
 * rating and outlined otherwise.
 */
package xyz.obdanix.applib.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import xyz.obdanix.applib.model.AppItem

internal class StarIcon(
    private val star: Int,
    private val item: AppItem,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // With myRating 3, star 3 is filled and star 4 is outlined; a rating of 0 leaves stars 1
        // and up outlined.
        val vector = if (star <= item.myRating) Icons.Default.Star else Icons.Default.StarBorder
        val tint = if (star <= item.myRating) Color(0xFFFFA000) else MaterialTheme.colorScheme.onSurfaceVariant
        // The content description states this star's number for accessibility services.
        Icon(vector, "$star 星", Modifier.size(32.dp), tint = tint)
    }
}
