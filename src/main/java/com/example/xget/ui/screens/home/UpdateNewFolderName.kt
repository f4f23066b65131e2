/*
 * Text-field change handler that stores each typed folder name in shared state.
 */
package com.example.xget.ui.screens.home

import androidx.compose.runtime.MutableState

internal class UpdateNewFolderName(private val newFolderName: MutableState<String>) : (String) -> Unit {
    override fun invoke(name: String) {
        newFolderName.value = name
    }
}
