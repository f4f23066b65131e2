/*
 * Closes the rename-folder dialog by clearing its visibility flag; the name and target stay set.
 */
package com.example.xget.ui.screens.home

import androidx.compose.runtime.MutableState

internal class DismissRenameFolderDialog(private val showRenameFolderDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showRenameFolderDialog.value = false
    }
}
