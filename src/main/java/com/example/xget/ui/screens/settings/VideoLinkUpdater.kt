/*
 * Change callback that writes each new link text into the shared state.
 */
package com.example.xget.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class VideoLinkUpdater(
    private val videoLink: MutableState<String>
) : (String) -> Unit {
    override fun invoke(link: String) {
        videoLink.value = link
    }
}
