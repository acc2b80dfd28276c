package xyz.obdanix.applib.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp

// Read-only category field with its dropdown list of categories.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.SubmitScreenCategoryMenu(
    category: MutableState<String>,
    expandedCat: MutableState<Boolean>
) {
    // The field only ever shows the category state; it changes solely through a menu item click.
    // Read-only with a no-op onValueChange, so typing can't set an arbitrary category. menuAnchor
    // links the field to the surrounding box so a tap toggles the menu and the menu lines up under
    // it. The arrow turns 180° while expanded.
    OutlinedTextField(
        modifier = Modifier.fillMaxWidth().menuAnchor(),
        value = category.value,
        onValueChange = {},
        readOnly = true,
        label = {
            Text("软件分类")
        },
        trailingIcon = {
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.rotate(if (expandedCat.value) 180f else 0f)
            )
        },
        shape = RoundedCornerShape(12.dp)
    )

    // Dismissing by tapping outside or pressing back only collapses the menu and leaves the
    // category unchanged.
    ExposedDropdownMenu(
        expanded = expandedCat.value,
        onDismissRequest = {
            expandedCat.value = false
        }
    ) {
        SubmitScreenCategoryItems(category, expandedCat)
    }
}

/**
 * ColumnScope receiver because ExposedDropdownMenu's content lambda runs in a ColumnScope.
 */
@Composable
private fun ColumnScope.SubmitScreenCategoryItems(
    category: MutableState<String>,
    expandedCat: MutableState<Boolean>
) {
    // Items appear in appCategories order; an empty list opens an empty menu.
    // A pick sets the category and then closes the menu.
    appCategories.forEach { name ->
        DropdownMenuItem(
            text = {
                Text(name)
            },
            onClick = {
                category.value = name
                expandedCat.value = false
            }
        )
    }
}
