/*
 * Provides white composable content for an image viewer's top bar: a back arrow and the body of a
 * save button.
 */
package com.example.xget.ui.screens.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The icon is tinted white, so it shows only against a darker bar, and screen readers announce it
 * as Back.
 */
internal val imageViewerBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = "Back",
        tint = Color.White
    )
}

/**
 * Has a RowScope receiver, so it only fits a Row-based slot such as a button's content, where the
 * save icon and its padded label sit side by side.
 */
internal val imageViewerSaveButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Save,
        contentDescription = "保存当前图片",
        tint = Color.White
    )
    Text(
        "保存",
        modifier = Modifier.padding(start = 4.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelLarge
    )
}
