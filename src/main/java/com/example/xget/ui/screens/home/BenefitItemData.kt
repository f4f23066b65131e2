/*
 * Bundles an icon, its background and tint colors, and a caption into one immutable value.
 */
package com.example.xget.ui.screens.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class BenefitItemData(
    val icon: ImageVector,
    val bgIconColor: Color,
    val iconColor: Color,
    val text: String
)
