/*
 * Holds the pieces of the smart classification page: a header, an empty-list placeholder and one
 * row per classification rule. The header has back, title, an add button and the global on/off
 * switch. None of these composables keep state of their own. The header reads the caller's State
 * and MutableState and sends toggles to the view model. Each rule row only reports edit, toggle
 * and delete through callbacks.
 */
package com.example.xget.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.FolderOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.xget.data.local.ClassificationRuleEntity

/** Back, title and add button, then the on/off switch of smart classification. */
@Composable
internal fun SmartClassificationHeader(
    navController: NavController,
    isEnabledState: State<Boolean>,
    viewModel: SmartClassificationViewModel,
    showAddDialogState: MutableState<Boolean>,
) {
    val scheme = MaterialTheme.colorScheme
    val onBack = remember(navController) { PopBackStackAction(navController) }
    // Remembered per view model so the Switch keeps one onCheckedChange instance across
    // recompositions.
    val onToggle = remember(viewModel) { ToggleSmartClassificationAction(viewModel) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
            }
            Text("智能分类", modifier = Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Only sets the caller's flag to true; showing the dialog and setting the flag back to
            // false happen elsewhere.
            IconButton(onClick = { showAddDialogState.value = true }) {
                Icon(Icons.Outlined.Add, contentDescription = "添加规则")
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(scheme.surfaceVariant)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("按域名自动分类", fontWeight = FontWeight.Medium)
                Text("下载时按规则放入对应文件夹", color = scheme.onSurfaceVariant, fontSize = 12.sp)
            }
            // The Switch is controlled: it moves only once isEnabledState changes after the toggle
            // reaches the view model.
            Switch(checked = isEnabledState.value, onCheckedChange = onToggle)
        }
        // Section title for the rule list that the caller places after this header.
        Text("分类规则", color = scheme.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
    }
}

/**
 * Placeholder for an empty rule list; the caller decides when to show it.
 */
@Composable
internal fun EmptyState() {
    val scheme = MaterialTheme.colorScheme
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Outlined.FolderOff, contentDescription = null, tint = scheme.onSurfaceVariant)
        Text("暂无分类规则", color = scheme.onSurface)
        // The + it points to is the add button in SmartClassificationHeader.
        Text("点击右上角 + 从视频链接添加", color = scheme.onSurfaceVariant, fontSize = 12.sp)
    }
}

/** One rule: its domain and folder; tap to edit, switch it on or off, or delete it. */
@Composable
internal fun RuleItem(
    rule: ClassificationRuleEntity,
    onEdit: () -> Unit,
    onToggle: (Boolean) -> Unit,
    onDelete: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Modifier order matters here. The outer vertical padding leaves gaps between rows outside the
    // rounded surface. Clip then shapes both the background and the click ripple. The inner
    // padding has no end part because the delete button brings its own touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(scheme.surface)
            .clickable(onClick = onEdit)
            .padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(rule.domain, fontWeight = FontWeight.Medium, fontSize = 15.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                FolderIcon(scheme)
                Spacer(Modifier.width(4.dp))
                Text(rule.folderName, color = scheme.onSurfaceVariant, fontSize = 13.sp)
            }
        }
        // Shows the rule's stored isEnabled. onToggle gets the requested new value, and the switch
        // moves only when an updated rule arrives.
        Switch(checked = rule.isEnabled, onCheckedChange = onToggle)
        // Deletes through the callback at once; no confirmation step is shown here.
        IconButton(onClick = onDelete) {
            Icon(Icons.Outlined.Delete, contentDescription = "删除规则", tint = scheme.error)
        }
    }
}
