/*
 * Save handler that sends the parsed domain and the selected folder to onSave.
 */
package com.example.xget.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.example.xget.data.local.FolderEntity

internal class EditRuleSaveAction(
    private val onSave: (String, FolderEntity) -> Unit,
    private val parsedDomain: String?,
    private val selectedFolder: MutableState<FolderEntity?>
) : () -> Unit {
    override fun invoke() {
        // A null domain is sent as an empty string.
        val domain = parsedDomain ?: ""
        // Throws if no folder is selected, so saving must only be possible after a choice.
        val folder = selectedFolder.value!!
        onSave(domain, folder)
    }
}
