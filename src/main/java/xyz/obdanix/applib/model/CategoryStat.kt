/*
 * Pairs a category name with its count, parsed from JSON where the count key is cnt.
 */
package xyz.obdanix.applib.model

import org.json.JSONObject

data class CategoryStat(val category: String, val count: Int) {
    companion object {
        fun fromJson(o: JSONObject) = CategoryStat(
            category = o.optString("category"),
            count = o.optInt("cnt"),
        )
    }
}
