package com.example.xget.ui.screens.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Icons and dialog labels shared by the home screen and its folder dialogs.
object ComposableSingletonsHomeScreenKt {
    /**
     * The two 16 dp icons are built for row content such as a button label; the 18 dp add icon
     * below is the one sized to match the text field icons.
     */
    internal val warningIcon: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Warning,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    internal val refreshIcon: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    internal val addIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * These Chinese strings are user-facing labels, so any change to the text shows up directly in
     * the dialogs and buttons that use them.
     */
    internal val createFolderTitle: @Composable () -> Unit = { Text("新建文件夹") }

    internal val nameLabel: @Composable () -> Unit = { Text("名称") }

    /**
     * The button labels are row-scoped button content; the titles and field labels are plain
     * slots.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("删除")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val renameFolderTitle: @Composable () -> Unit = {
        Text("重命名文件夹")
    }

    internal val deleteFolderTitle: @Composable () -> Unit = {
        Text("删除文件夹")
    }

    internal val confirmLabel: @Composable RowScope.() -> Unit = {
        Text("确定")
    }

    internal val folderNameLabel: @Composable () -> Unit = {
        Text("文件夹名称")
    }

    /**
     * The rename dialog's cancel label. It has the same text as cancelLabel but is kept apart, so
     * the rename dialog can change its label on its own.
     */
    internal val renameCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}
