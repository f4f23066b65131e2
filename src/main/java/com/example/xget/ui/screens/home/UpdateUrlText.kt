/*
 * Text-field change handler that writes each edit into the shared URL state.
 */
package com.example.xget.ui.screens.home

import androidx.compose.runtime.MutableState

internal class UpdateUrlText(private val urlText: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        urlText.value = text
    }
}
