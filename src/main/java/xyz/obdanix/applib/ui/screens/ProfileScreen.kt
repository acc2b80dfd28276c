/*
 * Renders the profile tab: a card for the user, entries for submissions, review and logout, and a
 * nickname dialog. Three states link them: editNick opens the dialog, nickInput holds its text,
 * and refresh is handed to saveNickname, where any change to it makes the card reload. shown
 * starts as the user passed in and is replaced by the client's cached user after such a change.
 */
package xyz.obdanix.applib.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import xyz.obdanix.applib.data.ApiClient
import xyz.obdanix.applib.model.User

/** 我的：资料卡、修改昵称、我的提交、审核（管理员）与退出登录。 */
@Composable
fun ProfileScreen(
    client: ApiClient,
    user: User,
    onLogout: () -> Unit,
    onOpenReview: () -> Unit,
    onOpenMySubmissions: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val editNick = remember { mutableStateOf(false) }
    val nickInput = remember { mutableStateOf("") }
    val refresh = remember { mutableStateOf(0) }
    // Keyed on user, so a different user from the caller resets the card to that user and drops
    // any reloaded copy.
    var shown by remember(user) { mutableStateOf(user) }

    // After a saved nickname, the card reads the profile back from the session cache.
    LaunchedEffect(refresh.value) {
        // The initial value 0 skips the reload on first composition, so the card first shows the
        // user passed in.
        if (refresh.value > 0) shown = client.cachedUser()
    }
    LaunchedEffect(editNick.value) {
        // Each time the dialog opens, the field is prefilled with the nickname currently shown,
        // discarding text typed in an earlier cancelled edit.
        if (editNick.value) nickInput.value = shown.nickname
    }

    Column(Modifier.fillMaxSize()) {
        Surface(color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.fillMaxWidth()) {
            ProfileCard(context, shown, editNick)
        }
        ProfileEntry("我的提交", Icons.AutoMirrored.Filled.List, onOpenMySubmissions)
        // The review entry reads the user parameter, not shown, so it keeps the caller's admin
        // flag even after a reload.
        if (user.isAdmin) {
            ProfileEntry("审核投稿", Icons.Default.VerifiedUser, onOpenReview)
        }
        ProfileEntry("退出登录", Icons.AutoMirrored.Filled.Logout) {
            // Logout runs in the screen's coroutine scope, and onLogout is handed to logout rather
            // than called here.
            scope.launch { logout(client, onLogout) }
        }
    }

    if (editNick.value) {
        // Save does not close the dialog here; editNick and refresh are both passed to
        // saveNickname.
        AlertDialog(
            onDismissRequest = { editNick.value = false },
            title = { Text("修改昵称") },
            text = {
                OutlinedTextField(
                    value = nickInput.value,
                    onValueChange = { nickInput.value = it },
                    label = { Text("新昵称") },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(onClick = { scope.launch { saveNickname(client, nickInput, editNick, refresh) } }) {
                    Text("保存")
                }
            },
            dismissButton = {
                TextButton(onClick = { editNick.value = false }) { Text("取消") }
            }
        )
    }
}

/**
 * One clickable row with a leading icon and a divider below; the icon has no content description
 * since the title already names the row.
 */
@Composable
private fun ProfileEntry(title: String, icon: ImageVector, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        leadingContent = { Icon(icon, contentDescription = null) },
        modifier = Modifier.clickable(onClick = onClick)
    )
    HorizontalDivider()
}
