/*
 * Defines memberBenefits, which both dialogs list, and draws the body of the download-limit
 * dialog. One flag taken from state.type chooses the icon, the heading and whether benefits are
 * listed. state.message is shown in both cases. The main button calls onOpenMembership in both
 * cases too, and the text button calls onDismiss.
 */
package com.example.xget.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Member benefits listed by the limit and welfare dialogs. */
internal val memberBenefits = listOf(
    BenefitItemData(Icons.Default.Download, Color(0xFFE3F2FD), Color(0xFF2196F3), "每日更多下载次数"),
    BenefitItemData(Icons.Default.Collections, Color(0xFFE8F5E9), Color(0xFF4CAF50), "图集一键批量下载"),
    BenefitItemData(Icons.Default.Bolt, Color(0xFFFFF3E0), Color(0xFFFF9800), "会员专属高速通道")
)

/** The body of the download-limit dialog: member required (no free downloads left) or limit reached. */
@Composable
fun DownloadLimitContent(state: DownloadLimitState, onOpenMembership: () -> Unit, onDismiss: () -> Unit) {
    // Any type other than MEMBER_REQUIRED gets the timer icon and the daily-limit heading.
    val memberRequired = state.type == LimitType.MEMBER_REQUIRED
    Column(modifier = Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The circle background comes from background with CircleShape, with no clip.
        Box(modifier = Modifier.size(64.dp).background(Color(0xFFFFF3E0), CircleShape), contentAlignment = Alignment.Center) {
            Icon(
                if (memberRequired) Icons.Default.Lock else Icons.Default.Timer,
                contentDescription = null,
                tint = Color(0xFFFF9800),
                modifier = Modifier.size(32.dp)
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            if (memberRequired) "开通会员继续下载" else "今日下载次数已达上限",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF111827)
        )
        Spacer(Modifier.height(8.dp))
        // Centred because the caller's message may wrap onto several lines.
        Text(state.message, fontSize = 14.sp, color = Color(0xFF6B7280), textAlign = TextAlign.Center)
        // Benefits are listed only when membership is required, which makes this dialog taller
        // than the limit-reached one.
        if (memberRequired) {
            Spacer(Modifier.height(20.dp))
            memberBenefits.forEach { item ->
                BenefitRow(item)
                Spacer(Modifier.height(12.dp))
            }
        }
        Spacer(Modifier.height(16.dp))
        // The label and action do not change with the limit type.
        Button(
            onClick = onOpenMembership,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryBlue)
        ) { Text("开通会员", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
        // The only way out other than the main button.
        TextButton(onClick = onDismiss) { Text("以后再说", color = Color.Gray) }
    }
}
