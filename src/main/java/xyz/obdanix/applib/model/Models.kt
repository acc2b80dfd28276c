/*
 * Converts a JSON array into a list of strings, reading each index in order with optString.
 */
package xyz.obdanix.applib.model

import org.json.JSONArray

internal fun JSONArray.toStringList(): List<String> = (0 until length()).map { optString(it) }
