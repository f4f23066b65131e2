package com.example.xget.ui.screens.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Small 16dp folder glyph in the primary colour; it is decorative, so it has no content
 * description: screen readers skip it and nearby text must name the folder.
 */
@Composable
internal fun FolderIcon(
    colorScheme: ColorScheme
) {
    Icon(
        imageVector = Icons.Default.Folder,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = colorScheme.primary
    )
}
