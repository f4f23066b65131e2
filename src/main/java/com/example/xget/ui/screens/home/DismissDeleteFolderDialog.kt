/*
 * Closes the delete-folder dialog by clearing its visibility flag; the target stays set.
 */
package com.example.xget.ui.screens.home

import androidx.compose.runtime.MutableState

internal class DismissDeleteFolderDialog(
    private val showDeleteFolderDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteFolderDialog.value = false
    }
}
