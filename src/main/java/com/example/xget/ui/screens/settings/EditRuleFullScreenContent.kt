/*
 * Renders the scrollable body of a full-screen rule editor: a hint, a single-line domain field and
 * a clickable folder row. The domain text, the chosen folder and the folder-dialog flag live in
 * MutableState objects that the caller creates and passes in, so the caller owns this state and
 * this class only reads it and hands it to small handler objects. Call it from inside a
 * scaffold-like parent that supplies the inner padding, so the content clears the bars around it.
 */
package com.example.xget.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.xget.data.local.FolderEntity

internal class EditRuleFullScreenContent(
    private val scrollState: ScrollState,
    private val colorScheme: ColorScheme,
    private val domainInputState: MutableState<String>,
    private val selectedFolderState: MutableState<FolderEntity?>,
    private val showFolderDialogState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        innerPadding: PaddingValues
    ) {
        // The inner padding comes first so the content clears the parent's bars, then the extra
        // margins apply. Scrolling is added last, so the padding stays fixed around the scrolled
        // area.
        val modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .verticalScroll(scrollState)
        val colorScheme = this.colorScheme
        // Delegating to the MutableState objects means writes here (through the change handlers)
        // reach the caller's state, and the same values survive when this content is recreated.
        val domainInput by domainInputState
        // A null folder means none is chosen yet, and the row below then shows its placeholder
        // text.
        val selectedFolder by selectedFolderState
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "修改域名或文件夹后，后续匹配该域名的视频会进入新文件夹。",
                style = MaterialTheme.typography.bodyMedium,
                color = colorScheme.onSurfaceVariant
            )
            // Sections are 24dp apart, and each label sits 10dp above its control.
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = "域名",
                style = MaterialTheme.typography.labelLarge,
                color = colorScheme.onSurface
            )
            Spacer(modifier = Modifier.height(10.dp))
            OutlinedTextField(
                value = domainInput,
                onValueChange = DomainInputChangeHandler(domainInputState)::invoke,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("域名") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = colorScheme.surface,
                    unfocusedContainerColor = colorScheme.surface,
                    focusedBorderColor = colorScheme.primary,
                    unfocusedBorderColor = colorScheme.outlineVariant
                )
            )
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = "文件夹",
                style = MaterialTheme.typography.labelLarge,
                color = colorScheme.onSurface
            )
            Spacer(modifier = Modifier.height(10.dp))
            // The arguments are passed by position: the folder name or a placeholder, the trailing
            // arrow icon, and the click modifier.
            RuleValueBox(
                selectedFolder?.name ?: "请选择文件夹",
                {
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowRight,
                        contentDescription = null,
                        tint = colorScheme.onSurfaceVariant
                    )
                },
                Modifier.clickable(onClick = ShowFolderDialogAction(showFolderDialogState)::invoke)
            )
        }
    }
}
