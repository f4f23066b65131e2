/*
 * Shows the settings page: a top bar with a back button, and a single row that opens smart
 * classification and shows whether it is on. The view model is read only for that on/off label.
 * Navigation goes through the NavController passed in.
 */
package com.example.xget.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.example.xget.ui.navigation.Screen

/** 设置：目前只有一项，进入智能分类。 */
@Composable
fun SettingsScreen(
    navController: NavController,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    val scheme = MaterialTheme.colorScheme
    // Remembered per NavController so the back button keeps the same handler across
    // recompositions.
    val onBack = remember(navController) { PopBackStackAction(navController) }
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("设置") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // The whole row is clickable. Clip comes before background and clickable, so both the
            // fill and the ripple follow the 12dp corners. The padding after them stays inside the
            // touch area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(scheme.surfaceVariant)
                    .clickable { navController.navigate(Screen.SmartClassification.route) }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.AutoAwesome, contentDescription = null, tint = scheme.primary)
                Spacer(Modifier.width(12.dp))
                Text("智能分类", modifier = Modifier.weight(1f))
                // This is a plain function call, not observed state, so the label reflects the
                // setting only as of this screen's latest recomposition.
                Text(
                    text = if (viewModel.isSmartClassificationEnabled()) "已开启" else "已关闭",
                    color = scheme.onSurfaceVariant,
                )
                Icon(Icons.Default.KeyboardArrowRight, contentDescription = null, tint = scheme.onSurfaceVariant)
            }
        }
    }
}
