/*
 * Sends the star rating to the server, then bumps refresh; if rate throws, the bump is skipped and
 * the exception reaches the caller.
 */
package xyz.obdanix.applib.ui.screens

import androidx.compose.runtime.MutableState
import xyz.obdanix.applib.data.ApiClient
import xyz.obdanix.applib.model.AppItem

internal suspend fun rateApp(client: ApiClient, item: AppItem, star: Int, refresh: MutableState<Int>) {
    client.rate(item.id, star)
    refresh.value = refresh.value + 1
}
