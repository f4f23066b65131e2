/*
 * Click handler that passes the link held in the shared state at click time to onCreate.
 */
package com.example.xget.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class CreateRuleAction(
    private val onCreate: (String) -> Unit,
    private val videoLink: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onCreate(videoLink.value)
    }
}
