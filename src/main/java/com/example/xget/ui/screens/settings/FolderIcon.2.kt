package com.example.xget.ui.screens.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class FolderIcon(
    private val colorScheme: ColorScheme
) {
    @Composable
    operator fun invoke() {
        // Decorative 16dp folder glyph tinted with the primary color. contentDescription is null,
        // so screen readers skip it and nearby text must name the folder.
        Icon(
            Icons.Default.Folder,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colorScheme.primary
        )
    }
}
