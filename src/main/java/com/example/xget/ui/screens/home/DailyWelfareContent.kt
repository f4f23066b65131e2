/*
 * Lays out the welfare offer as one centred column with no state of its own. From top to bottom it
 * shows a gift icon with a close button, a heading and subtitle, a price row, the shared
 * memberBenefits list and two buttons. The close icon and the text button both call onDismiss.
 * Only the filled button calls onExperienceNow.
 */
package com.example.xget.ui.screens.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One red is shared by the gift icon, the price and the main button.
 */
private val WelfareRed = Color(0xFFE53935)

/** The body of the daily-welfare dialog: a new user's first-day offer of a week's membership at priceText. */
@Composable
fun DailyWelfareContent(priceText: String, onExperienceNow: () -> Unit, onDismiss: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A Box lets the gift icon stay centred while the close button sits at the top end without
        // pushing it aside.
        Box(modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Default.CardGiftcard, contentDescription = null, tint = WelfareRed, modifier = Modifier.size(48.dp).align(Alignment.Center))
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd)) {
                Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.Gray)
            }
        }
        Spacer(Modifier.height(12.dp))
        Text("新用户今日福利", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Color(0xFF111827))
        Spacer(Modifier.height(4.dp))
        Text("仅限注册当天，错过不再有", fontSize = 14.sp, color = Color(0xFF6B7280))
        Spacer(Modifier.height(16.dp))
        // Bottom alignment lines up the small currency mark, the large price and the suffix along
        // their lower edges.
        Row(verticalAlignment = Alignment.Bottom) {
            Text("¥", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = WelfareRed)
            // priceText is shown verbatim, so the caller supplies its formatting.
            Text(priceText, fontSize = 40.sp, fontWeight = FontWeight.Bold, color = WelfareRed)
            Text(" / 7天会员", fontSize = 14.sp, color = Color(0xFF6B7280))
        }
        Spacer(Modifier.height(20.dp))
        // A 12dp spacer follows every item, including the last, so together with the next spacer
        // there are 24dp before the button.
        memberBenefits.forEach { item ->
            BenefitRow(item)
            Spacer(Modifier.height(12.dp))
        }
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = onExperienceNow,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = WelfareRed)
        ) { Text("立即体验", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
        // Same action as the close icon.
        TextButton(onClick = onDismiss) { Text("残忍拒绝", color = Color.Gray) }
    }
}
