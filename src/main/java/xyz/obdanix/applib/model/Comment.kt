/*
 * Models a single comment and builds it from a JSON object, defaulting absent fields instead of
 * throwing.
 */
package xyz.obdanix.applib.model

import org.json.JSONObject

data class Comment(
    val id: Int = 0,
    val qq: String = "",
    val nickname: String = "",
    val avatarUrl: String = "",
    val content: String = "",
    val createdAt: String = ""
) {
    companion object {
        /**
         * An empty or missing avatar_url falls back to the avatar key, a missing nickname becomes
         * 匿名, and a missing id becomes 0.
         */
        fun fromJson(o: JSONObject): Comment = Comment(
            id = o.optInt("id"),
            qq = o.optString("qq"),
            nickname = o.optString("nickname", "匿名"),
            avatarUrl = o.optString("avatar_url").ifEmpty { o.optString("avatar") },
            content = o.optString("content"),
            createdAt = o.optString("created_at")
        )
    }
}
