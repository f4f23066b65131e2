/*
 * Deletes the folder in deleteFolderTarget by its id through the view model, then closes the
 * dialog. Set the target before invoking, because a null target throws.
 */
package com.example.xget.ui.screens.home

import androidx.compose.runtime.MutableState
import com.example.xget.data.local.FolderEntity

internal class DeleteFolderAction(
    private val viewModel: HomeViewModel,
    private val deleteFolderTarget: MutableState<FolderEntity?>,
    private val showDeleteFolderDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val target = deleteFolderTarget.value!!
        viewModel.deleteFolder(target.id)
        showDeleteFolderDialog.value = false
    }
}
