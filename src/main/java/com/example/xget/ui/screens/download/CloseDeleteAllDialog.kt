/*
 * Hides the delete-all dialog by writing false to its shared visibility state when invoked.
 */
package com.example.xget.ui.screens.download

import androidx.compose.runtime.MutableState

class CloseDeleteAllDialog(
    private val showDeleteAllDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteAllDialog.value = false
    }
}
