/*
 * Shows an item's install state as an icon: a green check circle when installed, otherwise an
 * empty circle.
 */
package xyz.obdanix.applib.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import xyz.obdanix.applib.model.AppItem

@Composable
fun InstalledIcon(item: AppItem) {
    val icon = if (item.installed) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked
    // The installed green is fixed, while the uninstalled tint follows the theme.
    val color = if (item.installed) Color(0xFF4CAF50) else MaterialTheme.colorScheme.onSurface
    Icon(icon, contentDescription = "已安装", tint = color)
}
