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

// Shared composable lambdas used by the home screen. Named apart from the Compose compiler's own
// ComposableSingletons$HomeScreenKt, which holds HomeScreen.kt's lambdas.
object ComposableSingletonsHomeScreenKt {
    /**
     * The two 16 dp icons are built for row content such as a button label; the 18 dp add icon
     * below is the one sized to match the text field icons.
     */
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Warning,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    internal val `lambda-3`: @Composable RowScope.() -> Unit = {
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
    internal val `lambda-4`: @Composable () -> Unit = { Text("新建文件夹") }

    internal val `lambda-5`: @Composable () -> Unit = { Text("名称") }

    /**
     * Only the delete and confirm labels are row-scoped button content; the titles are plain
     * slots.
     */
    internal val `lambda-6`: @Composable RowScope.() -> Unit = {
        Text("删除")
    }

    internal val `lambda-7`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda-8`: @Composable () -> Unit = {
        Text("重命名文件夹")
    }

    internal val `lambda-9`: @Composable () -> Unit = {
        Text("删除文件夹")
    }

    internal val `lambda-10`: @Composable RowScope.() -> Unit = {
        Text("确定")
    }

    internal val `lambda-11`: @Composable () -> Unit = {
        Text("文件夹名称")
    }

    /**
     * This cancel label duplicates the seventh lambda but is a separate instance, so each dialog
     * can change its own label independently.
     */
    internal val `lambda-12`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}
