package xyz.obdanix.applib.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class HotKeywordChip(
    private val keywords: List<String>,
    private val onSearch: (keyword: String) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val keyword = keywords[index]

        // The remember is keyed on onSearch and keyword, so the click lambda is rebuilt only when
        // either changes.
        AssistChip(
            onClick = remember(onSearch, keyword) { { onSearch(keyword) } },
            label = { Text(keyword) }
        )
    }
}
