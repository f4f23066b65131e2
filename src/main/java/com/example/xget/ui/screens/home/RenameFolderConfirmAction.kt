/*
 * Confirms a folder rename. A blank or whitespace-only name does nothing and leaves the dialog
 * open; otherwise the target folder is renamed and the dialog closes.
 */
package com.example.xget.ui.screens.home

import androidx.compose.runtime.MutableState
import com.example.xget.data.local.FolderEntity

internal class RenameFolderConfirmAction(
    private val viewModel: HomeViewModel,
    private val newFolderName: MutableState<String>,
    private val renameFolderTarget: MutableState<FolderEntity?>,
    private val showRenameFolderDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (newFolderName.value.isNotBlank()) {
            // The target must be non-null here, because a null target throws.
            val target = renameFolderTarget.value!!
            viewModel.renameFolder(target, newFolderName.value)
            showRenameFolderDialog.value = false
        }
    }
}
