/*
 * Paste handler that copies clipboard text into the shared link state.
 */
package com.example.xget.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager

internal class PasteVideoLinkAction(
    private val clipboardManager: ClipboardManager,
    private val videoLink: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val clip = clipboardManager
            .getText()
            ?.text ?: ""
        // A missing clip, or one of only whitespace, leaves the current link unchanged instead of
        // clearing it.
        if (clip.isNotBlank()) {
            videoLink.value = clip
        }
    }
}
