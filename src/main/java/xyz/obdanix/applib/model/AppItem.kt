/*
 * Holds one app record and builds it from a JSONObject whose snake_case keys map onto the
 * camelCase properties. Every property has a default, so AppItem() is an empty record, and
 * fromJson falls back to the same kind of zero, empty or false value whenever a key is absent.
 */
package xyz.obdanix.applib.model

import org.json.JSONObject

data class AppItem(
    val id: Int = 0,
    val name: String = "",
    val category: String = "",
    val version: String = "",
    val sizeBytes: Long = 0,
    val iconUrl: String = "",
    val screenshots: List<String> = emptyList(),
    val description: String = "",
    val tags: List<String> = emptyList(),
    val downloadUrl: String = "",
    val fileId: String = "",
    val submitterQq: String = "",
    val status: String = "",
    val downloads: Int = 0,
    val ratingAvg: Float = 0f,
    val ratingCount: Int = 0,
    val favCount: Int = 0,
    val createdAt: String = "",
    val favorited: Boolean = false,
    val installed: Boolean = false,
    val myRating: Int = 0,
    val comments: List<Comment> = emptyList(),
) {
    companion object {
        /**
         * Reads each field with opt calls, so a missing key never throws; for example
         * {"id":7,"name":"A"} gives id 7, name A, downloads 0 and empty tags. rating_avg is read
         * as a double and narrowed to Float. Comment elements that are not objects are dropped by
         * mapNotNull, and a missing array gives an empty list.
         */
        fun fromJson(o: JSONObject) = AppItem(
            id = o.optInt("id"),
            name = o.optString("name"),
            category = o.optString("category"),
            version = o.optString("version"),
            sizeBytes = o.optLong("size_bytes"),
            iconUrl = o.optString("icon_url"),
            screenshots = o.optJSONArray("screenshots")?.toStringList().orEmpty(),
            description = o.optString("description"),
            tags = o.optJSONArray("tags")?.toStringList().orEmpty(),
            downloadUrl = o.optString("download_url"),
            fileId = o.optString("file_id"),
            submitterQq = o.optString("submitter_qq"),
            status = o.optString("status"),
            downloads = o.optInt("downloads"),
            ratingAvg = o.optDouble("rating_avg", 0.0).toFloat(),
            ratingCount = o.optInt("rating_count"),
            favCount = o.optInt("fav_count"),
            createdAt = o.optString("created_at"),
            favorited = o.optBoolean("favorited"),
            installed = o.optBoolean("installed"),
            myRating = o.optInt("my_rating"),
            comments = o.optJSONArray("comments")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(Comment::fromJson) }
            }.orEmpty(),
        )
    }
}
