/*
 * Draws the edit-rule dismiss button as a rounded pill in the surface-variant colour with an
 * onSurface label, calling onDismiss on click.
 */
package com.example.xget.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun EditRuleDismissButton(
    colorScheme: ColorScheme,
    onDismiss: () -> Unit,
    label: @Composable RowScope.() -> Unit
) {
    // Styling matches the add-rule dismiss button; padding comes before background, so the 12dp
    // start gap lies outside the pill.
    TextButton(
        onClick = onDismiss,
        modifier = Modifier
            .padding(start = 12.dp)
            .background(colorScheme.surfaceVariant, RoundedCornerShape(20.dp)),
        colors = ButtonDefaults.textButtonColors(
            contentColor = colorScheme.onSurface
        ),
        content = label
    )
}
