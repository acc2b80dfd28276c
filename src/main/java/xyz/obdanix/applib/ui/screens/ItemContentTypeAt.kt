/*
 * Turns a per-item content-type function into a per-index lookup over items.
 */
package xyz.obdanix.applib.ui.screens

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
