/*
 * Renders the centered top app bar of the full-screen rule editor, with a cancel control on the
 * left and a save button on the right. The class takes the theme colors, callbacks, parsed domain,
 * folder state and save flag as constructor values, so a new instance is needed whenever any of
 * these change. A click on save goes through saveRule to EditRuleSaveAction.
 */
package com.example.xget.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.xget.data.local.FolderEntity

/**
 * selectedFolder is passed on as the MutableState itself, not as its current value, so no folder
 * is read while the bar composes.
 */
class EditRuleFullScreenTopBar(
    private val colorScheme: ColorScheme,
    private val onDismiss: () -> Unit,
    private val onSave: (String, FolderEntity) -> Unit,
    private val parsedDomain: String?,
    private val selectedFolder: MutableState<FolderEntity?>,
    private val canSave: Boolean
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Save stays disabled while canSave is false, and its text is then drawn in onSurface at
        // 45% alpha.
        CenterAlignedTopAppBar(
            title = { Text("编辑规则") },
            navigationIcon = { EditRuleNavigationIcon(colorScheme, onDismiss) },
            actions = {
                TextButton(
                    onClick = { saveRule(onSave, parsedDomain, selectedFolder) },
                    enabled = canSave,
                    modifier = Modifier
                        .padding(end = 12.dp)
                        .background(colorScheme.surfaceVariant, RoundedCornerShape(20.dp)),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = colorScheme.onSurface,
                        disabledContentColor = colorScheme.onSurface.copy(alpha = 0.45f)
                    )
                ) {
                    Text("保存")
                }
            },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = colorScheme.surfaceContainerLowest
            )
        )
    }
}

@Composable
private fun EditRuleNavigationIcon(colorScheme: ColorScheme, onDismiss: () -> Unit) {
    EditRuleDismissButton(colorScheme, onDismiss) { Text("取消") }
}

/**
 * Builds a fresh EditRuleSaveAction from the callback, the nullable domain and the folder state on
 * each click, and invokes it at once.
 */
private fun saveRule(
    onSave: (String, FolderEntity) -> Unit,
    parsedDomain: String?,
    selectedFolder: MutableState<FolderEntity?>
) = EditRuleSaveAction(onSave, parsedDomain, selectedFolder).invoke()
