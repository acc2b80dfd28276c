/*
 * Shows one AppItem's favorited flag as a heart icon. Nothing here changes the flag, so the icon
 * changes only when a reloaded item is passed in, and the red tint is fixed rather than taken from
 * the theme.
 */
package xyz.obdanix.applib.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import xyz.obdanix.applib.model.AppItem

@Composable
fun FavoriteIcon(item: AppItem) {
    // Filled red while favorited, outlined otherwise.
    val icon = if (item.favorited) Icons.Default.Favorite else Icons.Default.FavoriteBorder
    val color = if (item.favorited) Color(0xFFE53935) else MaterialTheme.colorScheme.onSurface
    Icon(icon, contentDescription = "收藏", tint = color)
}
