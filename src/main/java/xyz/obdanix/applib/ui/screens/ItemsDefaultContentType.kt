/*
 * A function object that maps every item to null and ignores its argument.
 */
package xyz.obdanix.applib.ui.screens

/** 列表项默认内容类型 */
internal object ItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
