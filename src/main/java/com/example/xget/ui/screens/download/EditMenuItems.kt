package com.example.xget.ui.screens.download

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

/**
 * Content lambda for the edit dropdown; its single item switches from the menu to the delete-all
 * dialog.
 */
class EditMenuItems(
    private val showEditMenu: MutableState<Boolean>,
    private val showDeleteAllDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        dropdownMenuScope: ColumnScope
    ) {
        // Remembered click handler: closes the menu and opens the delete-all dialog
        // The click lambda is created once per composition slot and then reused, so
        // recomposition passes the same instance to DropdownMenuItem.
        val onClick = remember {
            // Closing the menu before opening the dialog keeps both from being shown together.
            {
                showEditMenu.value = false
                showDeleteAllDialog.value = true
            }
        }
        DropdownMenuItem(
            text = { Text("删除全部已完成") },
            onClick = onClick,
            leadingIcon = { Icon(Icons.Outlined.Delete, null, tint = Color.Red) }
        )
    }
}
