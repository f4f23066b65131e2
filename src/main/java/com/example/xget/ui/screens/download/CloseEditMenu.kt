/*
 * Hides the edit menu by writing false to its shared visibility state when invoked.
 */
package com.example.xget.ui.screens.download

import androidx.compose.runtime.MutableState

class CloseEditMenu(private val showEditMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showEditMenu.value = false
    }
}
