/*
 * Function object that passes each Boolean it receives to the view model's smart-classification
 * toggle.
 */
package com.example.xget.ui.screens.settings

internal class ToggleSmartClassificationAction(
    private val viewModel: SmartClassificationViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.toggleSmartClassification(enabled)
    }
}
