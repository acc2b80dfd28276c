/*
 * Passes the item's id to the client's download counter and suspends until that call returns.
 */
package xyz.obdanix.applib.ui.screens

import xyz.obdanix.applib.data.ApiClient
import xyz.obdanix.applib.model.AppItem

suspend fun recordDownload(client: ApiClient, item: AppItem) {
    client.countDownload(item.id)
}
