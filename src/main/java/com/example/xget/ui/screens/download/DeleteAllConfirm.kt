package com.example.xget.ui.screens.download

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * Confirm action for the delete-all dialog; the dialog is hidden before deletion starts, and the
 * toast appears only when the view model reports completion.
 */
class DeleteAllConfirm(
    private val viewModel: DownloadViewModel,
    private val showDeleteAllDialog: MutableState<Boolean>,
    private val context: Context
) : Function0<Unit> {
    override fun invoke() {
        showDeleteAllDialog.value = false
        viewModel.deleteAllCompletedTasks(
            onDeleted = {
                Toast.makeText(
                    context,
                    "已删除全部内容",
                    Toast.LENGTH_SHORT
                ).show()
            }
        )
    }
}
