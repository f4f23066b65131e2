/*
 * Picks between a progress spinner and the parse arrow from the current home UI state. Both are 18
 * dp and use PrimaryBlue.
 */
package com.example.xget.ui.screens.home

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shows a spinner while a URL is being parsed, otherwise the parse arrow.
@Composable
fun ParseStatusIcon(uiState: State<HomeUiState>) {
    // Reading uiState.value here recomposes the icon on each state change; only Loading shows the
    // spinner.
    if (uiState.value is HomeUiState.Loading) {
        // The 2 dp stroke keeps the spinner thin at the arrow's 18 dp size, so swapping them
        // doesn't change the size.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = PrimaryBlue,
            strokeWidth = 2.dp
        )
    } else {
        Icon(
            Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = "解析",
            modifier = Modifier.size(18.dp),
            tint = PrimaryBlue
        )
    }
}
