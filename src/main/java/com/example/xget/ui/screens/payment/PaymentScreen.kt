/*
 * Shows PaymentViewModel's plans, keeps the chosen plan in local state, and starts Alipay
 * checkout. Tapping pay calls createOrder with the selected id. Once uiState.orderString arrives,
 * an effect hands it to AlipayHelper.pay with the current Activity and then calls clearOrder. The
 * body picks a full-screen spinner, a full-screen error with retry, or the plan list, based on
 * whether plans is empty, isLoading and error. A retention card comes before the plans when the
 * user is new and a retention plan has loaded.
 */
package com.example.xget.ui.screens.payment

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.example.xget.data.model.MembershipPlan
import com.example.xget.util.AlipayHelper
import java.util.Locale

/**
 * One colour serves the selected card's border, the price text and the pay button.
 */
private val AlipayBlue = Color(0xFF1677FF)

/** 充值中心：套餐列表（失败可重试）、选择套餐、支付宝付款，今日新用户另有挽留优惠。 */
@Composable
fun PaymentScreen(
    navController: NavController,
    viewModel: PaymentViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // The cast gives null when the context is not an Activity. Payment is then skipped, but the
    // order is still cleared below.
    val activity = context as? Activity
    // The selection exists only in this composition. A plain remember loses it when the activity
    // is recreated, and the view model sees the id only when pay is tapped.
    var selectedPlanId by remember { mutableStateOf<Int?>(null) }

    // 拿到订单串后调起支付宝，结果以 Toast 提示
    LaunchedEffect(uiState.orderString) {
        // The effect is keyed on orderString. A null value means there is nothing to pay, and that
        // includes the moment right after clearOrder resets it.
        val orderString = uiState.orderString ?: return@LaunchedEffect
        if (activity != null) {
            // The result callback only shows result.message as a toast; it changes no screen
            // state.
            AlipayHelper.pay(activity, orderString) { result ->
                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            }
        }
        // clearOrder runs right after pay is called, without waiting for the result. It sets
        // orderString back to null, so a kept non-null value cannot start payment again when this
        // screen comes back into composition.
        viewModel.clearOrder()
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = ComposableSingletons.topBarTitle,
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }, content = ComposableSingletons.backIcon) }
            )
        }
    ) { padding ->
        val error = uiState.error
        // Branch order matters. The spinner shows only while no plans exist; a later load such as
        // order creation keeps the list and disables its buttons instead. With plans empty, not
        // loading and no error, the list branch still runs and shows only the pay button and the
        // hint.
        when {
            uiState.plans.isEmpty() && uiState.isLoading -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator()
            }
            uiState.plans.isEmpty() && error != null -> Column(
                modifier = Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(text = error, color = MaterialTheme.colorScheme.error)
                // loadPlans clears error and sets isLoading, so a tap here moves the screen to the
                // spinner branch until the request finishes.
                Button(onClick = { viewModel.loadPlans() }, modifier = Modifier.padding(top = 12.dp), content = ComposableSingletons.retryLabel)
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                val retentionPlan = uiState.retentionPlan
                // Both checks are needed. If getRetentionPlan fails, retentionPlan stays null and
                // no offer card is shown.
                if (uiState.isNewUser && retentionPlan != null) {
                    // The offer button is disabled while isLoading is true, so a second tap cannot
                    // start another order while one is pending.
                    item { RetentionOffer(retentionPlan, enabled = !uiState.isLoading, onClick = { viewModel.createRetentionOrder() }) }
                }
                // Keying by plan id keeps each card's identity when a reload changes the list.
                items(uiState.plans, key = { it.id }) { plan ->
                    PlanCard(plan, selected = plan.id == selectedPlanId, onClick = { selectedPlanId = plan.id })
                }
                // With plans already loaded, an error such as a failed order creation shows inline
                // above the pay button instead of replacing the list.
                if (error != null) {
                    item { Text(text = error, color = MaterialTheme.colorScheme.error) }
                }
                item {
                    // The button is enabled only when a plan is selected and nothing is loading,
                    // so the let in onClick never sees a null id from a real tap.
                    Button(
                        onClick = { selectedPlanId?.let { viewModel.createOrder(it) } },
                        enabled = selectedPlanId != null && !uiState.isLoading,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = AlipayBlue),
                        content = ComposableSingletons.alipayButtonLabel
                    )
                }
                item(content = ComposableSingletons.autoCreditHint)
            }
        }
    }
}

/**
 * Locale.US fixes the decimal point and two decimal places; for example 19.9 becomes "¥19.90".
 */
private fun price(value: Double) = String.format(Locale.US, "¥%.2f", value)

@Composable
private fun PlanCard(plan: MembershipPlan, selected: Boolean, onClick: () -> Unit) {
    // A selected card gets a 2dp blue border and a light blue fill; any other card gets a 1dp grey
    // border on white.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) AlipayBlue else Color(0xFFE2E8F0)),
        colors = CardDefaults.cardColors(containerColor = if (selected) Color(0xFFEFF6FF) else Color.White)
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = plan.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                plan.description?.let { Text(text = it, color = Color(0xFF64748B), style = MaterialTheme.typography.bodySmall) }
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(text = price(plan.price), color = AlipayBlue, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                val original = plan.original_price
                // The struck-through original price shows only when is_promotion is 1 and
                // original_price is set. For example, price 19.9 with original 29.9 gives "¥19.90"
                // above a struck "¥29.90".
                if (plan.is_promotion == 1 && original != null) {
                    Text(text = price(original), color = Color(0xFF94A3B8), textDecoration = TextDecoration.LineThrough, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun RetentionOffer(plan: MembershipPlan, enabled: Boolean, onClick: () -> Unit) {
    // Unlike PlanCard, this card itself is not clickable; only its button starts the retention
    // order.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF7ED))
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = "新用户今日专享", fontWeight = FontWeight.Bold, color = Color(0xFFEA580C))
            Text(text = "${plan.name} ${price(plan.price)}", style = MaterialTheme.typography.titleMedium)
            plan.description?.let { Text(text = it, style = MaterialTheme.typography.bodySmall, color = Color(0xFF64748B)) }
            Button(
                onClick = onClick,
                enabled = enabled,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEA580C)),
                content = ComposableSingletons.retentionOfferLabel
            )
        }
    }
}
