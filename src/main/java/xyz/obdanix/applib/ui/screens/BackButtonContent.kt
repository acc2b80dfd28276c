/*
 * Shows an IconButton with the back arrow and "返回" as its content description, and clicking it
 * runs the onBack callback given at construction.
 */
package xyz.obdanix.applib.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** 返回按钮 */
internal class BackButtonContent(private val onBack: () -> Unit) {
    @Composable
    fun Content() {
        IconButton(onClick = onBack) {
            Icon(Icons.Default.ArrowBack, "返回")
        }
    }
}
