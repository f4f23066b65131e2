/*
 * Composable lock icon driven by the shared lock state: a red closed padlock while locked, and a
 * white open padlock otherwise.
 */
package com.example.xget.ui.screens.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

class LockIcon(
    private val isLockedState: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (isLocked(isLockedState)) Icons.Default.Lock else Icons.Default.LockOpen,
            contentDescription = "Lock",
            tint = if (isLocked(isLockedState)) Color.Red else Color.White
        )
    }
}
