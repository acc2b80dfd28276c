/*
 * Renders the list entry at an index as an AppCard whose click hands that entry to the given
 * callback.
 */
package xyz.obdanix.applib.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import xyz.obdanix.applib.model.AppItem

internal class SearchItemContent(
    private val items: List<AppItem>,
    private val onAppClick: (AppItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on the callback and item, so recomposition keeps the same lambda until either one
        // changes.
        val appClick: () -> Unit = remember(onAppClick, item) {
            { onAppClick(item) }
        }
        AppCard(
            app = item,
            onClick = appClick
        )
    }
}
