/*
 * Models a user parsed from JSON, with a default for each absent key, and derives admin status
 * from its role string.
 */
package xyz.obdanix.applib.model

import org.json.JSONObject

data class User(
    val qq: String = "",
    val nickname: String = "",
    val avatarUrl: String = "",
    val role: String = "user",
    val token: String = ""
) {
    /**
     * Case-sensitive exact match, so any other role, including the default user, is not admin.
     */
    val isAdmin: Boolean get() = role == "admin"

    companion object {
        fun fromJson(o: JSONObject): User = User(
            qq = o.optString("qq"),
            nickname = o.optString("nickname"),
            avatarUrl = o.optString("avatar_url").ifEmpty { o.optString("avatar") },
            role = o.optString("role", "user"),
            token = o.optString("token")
        )
    }
}
