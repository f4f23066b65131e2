package com.example.xget.ui.screens.common

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.xget.ui.screens.home.PrimaryBlue

/** A bold section title; tapping it runs onClick (the home header reads the clipboard). */
@Composable
fun SectionHeader(title: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Text(
        text = title,
        color = PrimaryBlue,
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier.clickable(onClick = onClick)
    )
}

/** A byte count as B / KB / MB / GB with one decimal. */
internal fun formatFileSize(bytes: Long): String = when {
    bytes >= 1L shl 30 -> "%.1f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))
    bytes >= 1L shl 20 -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
    bytes >= 1L shl 10 -> "%.1f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}
