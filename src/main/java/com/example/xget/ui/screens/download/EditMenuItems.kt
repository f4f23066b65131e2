package com.example.xget.ui.screens.download

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Content lambda for the edit dropdown; its single item switches from the menu to the delete-all
 * dialog.
 */
class EditMenuItems(
    private val showEditMenu: MutableState<Boolean>,
    private val showDeleteAllDialog: MutableState<Boolean>
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        dropdownMenuScope: ColumnScope,
        composer: Composer,
        i: Int
    ) {
        // Bit 0x10 set with bit 0x01 and bit 0x40 clear means the inputs are unchanged, so a
        // skipping composer can reuse the previous output.
        if ((i and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    878793067,
                    i,
                    -1,
                    "com.example.xget.ui.screens.download.DownloadListScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DownloadListScreen.kt:115)"
                )
            }
            // Remembered click handler: closes the menu and opens the delete-all dialog
            composer.startReplaceableGroup(-1901458085)
            // The click lambda is created once per composition slot and then reused, so
            // recomposition passes the same instance to DropdownMenuItem.
            var onClick: Any? = composer.rememberedValue()
            if (onClick == Composer.Empty) {
                // Closing the menu before opening the dialog keeps both from being shown together.
                onClick = {
                    showEditMenu.value = false
                    showDeleteAllDialog.value = true
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceableGroup()
            DropdownMenuItem(
                text = `ComposableSingletons$DownloadListScreenKt`.INSTANCE.`getLambda_6$app_release`(),
                onClick = onClick as () -> Unit,
                modifier = null,
                leadingIcon = `ComposableSingletons$DownloadListScreenKt`.INSTANCE.`getLambda_7$app_release`(),
                trailingIcon = null,
                enabled = true,
                colors = null,
                contentPadding = null,
                interactionSource = null,
                composer = composer,
                changed = 3126,
                mask0 = 500
            )
            // Must pair with the traceEventStart above, which runs under the same check.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
