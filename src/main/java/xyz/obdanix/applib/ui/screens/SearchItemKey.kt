/*
 * Gives the key for a list index by applying key to the item there.
 */
package xyz.obdanix.applib.ui.screens

import xyz.obdanix.applib.model.AppItem

internal class SearchItemKey(
    private val key: (AppItem) -> Any,
    private val items: List<AppItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
