/*
 * Opens the folder dialog by setting the shared Boolean state to true; setShowFolderDialog can
 * also close it.
 */
package com.example.xget.ui.screens.settings

import androidx.compose.runtime.MutableState

class ShowFolderDialogAction(
    private val showFolderDialog: MutableState<Boolean>
) {
    operator fun invoke() {
        setShowFolderDialog(showFolderDialog, true)
    }
}

internal fun setShowFolderDialog(showFolderDialog: MutableState<Boolean>, show: Boolean) {
    showFolderDialog.value = show
}
