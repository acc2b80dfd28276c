package xyz.obdanix.applib.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ItemContent(
    private val items: List<String>,
    private val onNavigate: (route: String) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]

        // The remember is keyed on onNavigate and s, so the click lambda is rebuilt only when
        // either changes.
        AssistChip(
            onClick = remember(onNavigate, s) { { onNavigate(s) } },
            label = { Text(s) }
        )
    }
}
