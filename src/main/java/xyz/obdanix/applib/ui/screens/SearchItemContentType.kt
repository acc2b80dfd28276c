/*
 * Gives the content type for a list index by applying contentType to the item there.
 */
package xyz.obdanix.applib.ui.screens

import xyz.obdanix.applib.model.AppItem

internal class SearchItemContentType(
    private val contentType: (AppItem) -> Any?,
    private val items: List<AppItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
