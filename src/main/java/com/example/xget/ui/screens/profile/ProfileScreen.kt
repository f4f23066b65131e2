/*
 * Renders the profile page from the view model's StateFlows: device and user ids, account,
 * membership expiry, loading and error state, and buttons for joining, renewing, settings and
 * signing out. Two side effects tie the page to payment. A lifecycle observer asks the view model
 * to check payment results on every resume. A LaunchedEffect hands any renew order string to
 * AlipayHelper and then clears it. Clicks go either to the view model or to navigation through
 * remembered action objects, and ProfileCard and InfoRow give the sections a shared look.
 */
package com.example.xget.ui.screens.profile

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.example.xget.util.AlipayHelper

/**
 * 个人中心：设备 ID、谷歌账号、会员到期时间、开通/续费会员、设置入口与退出登录。
 */
@Composable
fun ProfileScreen(
    navController: NavController,
    viewModel: ProfileViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val activity = context as? Activity
    // The State holder itself is kept, not only its value, because the remembered membership
    // handler and the account row read it later; user is this composition's snapshot for the rows
    // below.
    val userState = viewModel.user.collectAsState()
    val user = userState.value
    val deviceId by viewModel.deviceId.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val paymentModeState = viewModel.paymentMode.collectAsState()
    val renewPayUrl by viewModel.renewPayUrl.collectAsState()
    // Remembered on viewModel and navController only, so one handler lives across recompositions.
    // It receives the State holders instead of their values so that it sees the current payment
    // mode and user at click time, not the ones from the first composition.
    val onMembershipClick = remember(viewModel, navController) {
        PaymentModeClickAction(viewModel, context, navController, paymentModeState, userState)
    }
    val onOpenSettings = remember(navController) { OpenSettingsAction(navController) }

    // 从支付页、浏览器或支付宝回到本页时刷新会员状态
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer, and onDispose removes it
    // so a disposed screen stops reacting. Adding an observer to an already resumed lifecycle
    // replays ON_RESUME, so the check also runs when the page first appears.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.checkPaymentResultOnResume()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // 续费订单串交给支付宝支付
    LaunchedEffect(renewPayUrl) {
        // The effect restarts whenever renewPayUrl changes; null means there is no pending order,
        // and the effect does nothing.
        val orderString = renewPayUrl ?: return@LaunchedEffect
        if (activity != null) {
            // Marked before paying so that this state is already set when the ON_RESUME check runs
            // on return from Alipay.
            viewModel.markPaymentStarted()
            AlipayHelper.pay(activity, orderString) { result ->
                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            }
        }
        // AlipayHelper.pay starts a thread and returns at once, so this runs before the payment
        // finishes. It also runs when there is no Activity, in which case the order is dropped
        // without being paid.
        viewModel.clearRenewPayUrl()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(text = "我的", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)

        ProfileCard {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .clickable { context.startActivity(viewModel.getLoginIntent()) }
            ) {
                // The row is drawn inside the clickable Column, so a tap anywhere in the 56dp
                // strip starts the login intent.
                GoogleAccountRowContent(this, userState)
            }
        }

        ProfileCard {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                InfoRow("设备ID", deviceId)
                // With no user, this row shows an empty value and the expiry row below shows 未开通.
                InfoRow("用户ID", user?.id.orEmpty())
                // The account and nickname rows appear only for a non-empty email, and a null user
                // counts as empty. The nickname row is also skipped when the name is empty.
                if (!user?.email.isNullOrEmpty()) {
                    InfoRow("账号", user?.email.orEmpty())
                    user?.displayName?.takeIf { it.isNotEmpty() }?.let { InfoRow("昵称", it) }
                }
                InfoRow("会员到期", user?.membershipExpiresAt ?: "未开通")
            }
        }

        // The spinner and the error text sit above the buttons, and both can show at once.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp).align(Alignment.CenterHorizontally))
        }
        errorMessage?.let {
            Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }

        Button(onClick = onMembershipClick, modifier = Modifier.fillMaxWidth()) {
            Text("开通会员")
        }
        // Renewing only asks the view model; any order string that then appears in renewPayUrl is
        // paid by the effect above.
        OutlinedButton(onClick = { viewModel.createRenewOrder() }, modifier = Modifier.fillMaxWidth()) {
            Text("续费会员")
        }

        ProfileCard {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onOpenSettings)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "设置", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = Color.LightGray
                )
            }
        }

        // Uses the same email test as the info card, so sign-out is offered only when the account
        // row is shown.
        if (!user?.email.isNullOrEmpty()) {
            TextButton(onClick = { viewModel.signOut() }, modifier = Modifier.fillMaxWidth()) {
                Text("退出登录", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * A white, full-width card with 12dp rounded corners that wraps each section so they all look
 * alike.
 */
@Composable
private fun ProfileCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        content()
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text = label, color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
        // The weighted spacer takes the free width and pushes the value to the right edge; the
        // label and value share what is left.
        Spacer(Modifier.weight(1f))
        Text(text = value, style = MaterialTheme.typography.bodyMedium)
    }
}

/** 谷歌标志的占位图形（无图片资源）。 */
@Composable
fun GoogleLogo(modifier: Modifier = Modifier) {
    // A blue AccountCircle vector is drawn in place of a logo image; the caller's modifier sets
    // its size.
    Icon(
        imageVector = Icons.Filled.AccountCircle,
        contentDescription = "Google",
        modifier = modifier,
        tint = Color(0xFF4285F4)
    )
}
