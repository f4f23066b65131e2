package com.example.xget.ui.screens.download

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * Confirm action for the delete-all dialog; the dialog is hidden before deletion starts, and the
 * toast appears only when the view model reports completion; deleteProgress holds (deleted, total)
 * while the batches run.
 */
class DeleteAllConfirm(
    private val viewModel: DownloadViewModel,
    private val showDeleteAllDialog: MutableState<Boolean>,
    private val context: Context,
    private val deleteProgress: MutableState<Pair<Int, Int>?>
) : () -> Unit {
    override fun invoke() {
        showDeleteAllDialog.value = false
        viewModel.deleteAllCompletedTasks(
            onProgress = { deleted, total -> deleteProgress.value = deleted to total },
            onComplete = {
                deleteProgress.value = null
                Toast.makeText(
                    context,
                    "已删除全部内容",
                    Toast.LENGTH_SHORT
                ).show()
            }
        )
    }
}
