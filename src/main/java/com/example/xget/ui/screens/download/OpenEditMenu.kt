/*
 * Shows the edit menu by writing true to its shared visibility state when invoked.
 */
package com.example.xget.ui.screens.download

import androidx.compose.runtime.MutableState

class OpenEditMenu(private val showEditMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showEditMenu.value = true
    }
}
