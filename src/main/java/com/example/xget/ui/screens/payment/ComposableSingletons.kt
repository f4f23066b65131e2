package com.example.xget.ui.screens.payment

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Cached composable lambdas used by the payment screen.
 */
object ComposableSingletons {
  /** Top bar title. */
  internal val topBarTitle: @Composable () -> Unit = {
    Text(text = "充值中心", fontWeight = FontWeight.Bold)
  }

  /** Top bar back icon. */
  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back")
  }

  /** Label of the Alipay payment button. */
  internal val alipayButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "支付宝付款", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
  }

  /** Label of the retry button. */
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(text = "重试")
  }

  /** Hint shown below the plan list. */
  internal val autoCreditHint: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "支付完成后，会员权益将自动充值到您的账户",
      modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
      color = Color(0xFF94A3B8),
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.bodySmall
    )
  }

  /** Label of the retention offer button. */
  internal val retentionOfferLabel: @Composable RowScope.() -> Unit = {
    Text(text = "仅需6元，立即体验", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
  }
}
