/*
 * Opens the folder dialog by setting the shared Boolean state to true.
 */
package com.example.xget.ui.screens.common

import androidx.compose.runtime.MutableState

internal class FolderDialogOpener(
    private val showFolderDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFolderDialog.value = true
    }
}
