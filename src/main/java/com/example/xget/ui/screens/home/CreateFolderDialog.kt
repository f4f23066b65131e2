/*
 * Asks for a folder name in a single-line field held in local state. Confirm stays disabled while
 * the text is blank and passes the text exactly as typed, so "  Work " arrives with its spaces.
 */
package com.example.xget.ui.screens.home

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** Asks for a new folder's name; confirm passes the typed name on and is off while it is blank. */
@Composable
fun CreateFolderDialog(onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Starts empty each time the dialog enters composition.
    var name by remember { mutableStateOf("") }
    // The title and button labels are prebuilt composables from ComposableSingletonsHomeScreenKt
    // rather than inline lambdas.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsHomeScreenKt.createFolderTitle,
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = ComposableSingletonsHomeScreenKt.nameLabel,
                singleLine = true
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name) }, enabled = name.isNotBlank(), content = ComposableSingletonsHomeScreenKt.confirmLabel)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsHomeScreenKt.cancelLabel)
        }
    )
}
