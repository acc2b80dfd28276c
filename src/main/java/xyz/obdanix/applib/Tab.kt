/*
 * Lists five tabs, each pairing a label string with a Material icon vector.
 */
package xyz.obdanix.applib

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Entry order sets each ordinal and the order returned by entries, so reordering changes both.
 */
enum class Tab(val label: String, val icon: ImageVector) {
    Home("首页", Icons.Default.Home),
    Category("分类", Icons.Default.Apps),
    Search("搜索", Icons.Default.Search),
    Favorites("收藏", Icons.Default.Favorite),
    Profile("我的", Icons.Default.Person),
}
