/*
 * Clears the API session, then calls onLogout only if clearing returned.
 */
package xyz.obdanix.applib.ui.screens

import xyz.obdanix.applib.data.ApiClient

internal suspend fun logout(api: ApiClient, onLogout: () -> Unit) {
    api.clearSession(); onLogout()
}
