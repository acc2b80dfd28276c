/*
 * Draws a Material 3 bottom bar with one item per Tab entry, in declaration order; only the entry
 * equal to currentTab is shown as selected, and a tap just reports its tab through onTabSelected,
 * so the caller must update currentTab itself.
 */
package xyz.obdanix.applib

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 底部导航：Tab 的每一项一个入口。 */
@Composable
fun SakuraBottomNav(currentTab: Tab, onTabSelected: (Tab) -> Unit) {
    NavigationBar {
        Tab.entries.forEach { tab ->
            NavigationBarItem(
                selected = tab == currentTab,
                onClick = { onTabSelected(tab) },
                icon = { Icon(tab.icon, contentDescription = null) },
                label = { Text(tab.label) },
            )
        }
    }
}
