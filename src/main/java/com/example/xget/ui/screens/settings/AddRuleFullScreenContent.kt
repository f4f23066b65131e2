/*
 * Builds the top bar of the add-rule full-screen form: a centred title, a dismiss button at the
 * start and a create button at the end, both drawn as rounded surface-variant pills. The caller
 * owns the link text in a shared MutableState and decides through canCreate whether creation is
 * allowed. The create button hands the current link to onCreate through CreateRuleAction.
 */
package com.example.xget.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AddRuleFullScreenContent(
    colorScheme: ColorScheme,
    onDismiss: () -> Unit,
    onCreate: (String) -> Unit,
    canCreate: Boolean,
    videoLink: MutableState<String>,
    title: @Composable () -> Unit,
    dismissLabel: @Composable RowScope.() -> Unit,
    createLabel: @Composable RowScope.() -> Unit
) {
    CenterAlignedTopAppBar(
        title = title,
        navigationIcon = {
            AddRuleDismissButton(colorScheme, onDismiss, dismissLabel)
        },
        actions = {
            AddRuleCreateButton(colorScheme, onCreate, canCreate, videoLink, createLabel)
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = colorScheme.surfaceContainerLowest
        )
    )
}

/**
 * Padding is applied before background, so the 12dp start gap stays outside the pill and the bar's
 * own colour shows there.
 */
@Composable
private fun AddRuleDismissButton(
    colorScheme: ColorScheme,
    onDismiss: () -> Unit,
    label: @Composable RowScope.() -> Unit
) {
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

@Composable
private fun AddRuleCreateButton(
    colorScheme: ColorScheme,
    onCreate: (String) -> Unit,
    canCreate: Boolean,
    videoLink: MutableState<String>,
    label: @Composable RowScope.() -> Unit
) {
    // Only rebuilt when the onCreate callback instance changes
    val onClick = remember(onCreate) { CreateRuleAction(onCreate, videoLink) }
    // When canCreate is false the button ignores clicks and its label fades to 45% of onSurface.
    // The remembered action reads videoLink only when clicked, so text typed after it was built is
    // still sent.
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .padding(end = 12.dp)
            .background(colorScheme.surfaceVariant, RoundedCornerShape(20.dp)),
        enabled = canCreate,
        colors = ButtonDefaults.textButtonColors(
            contentColor = colorScheme.onSurface,
            disabledContentColor = colorScheme.onSurface.copy(alpha = 0.45f)
        ),
        content = label
    )
}
