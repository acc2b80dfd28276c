package xyz.obdanix.applib.ui.screens

import androidx.compose.runtime.MutableState

import xyz.obdanix.applib.data.ApiClient

internal suspend fun saveNickname(
    api: ApiClient, nickInput: MutableState<String>, editNick: MutableState<Boolean>, refresh: MutableState<Int>
) {
    // On failure the editor stays open and nothing is refreshed
    try {
        // Only the trimmed value is sent; nickInput keeps any surrounding whitespace.
        api.updateNickname(nickInput.value.trim())
        editNick.value = false
        // Each success yields a new value, so observers of refresh run again.
        refresh.value++
    } catch (_: Exception) {
    }
}
