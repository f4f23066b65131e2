/*
 * Reads the URL text when invoked and passes it to the view model for parsing.
 */
package com.example.xget.ui.screens.home

import androidx.compose.runtime.MutableState

internal class ParseUrlAction(private val viewModel: HomeViewModel, private val urlText: MutableState<String>) : () -> Unit {
    override fun invoke() {
        viewModel.parseUrl(urlText.value)
    }
}
