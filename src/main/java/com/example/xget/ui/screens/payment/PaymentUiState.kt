/*
 * Holds the payment screen's state as one immutable value; as a data class, a changed state is
 * made with copy.
 */
package com.example.xget.ui.screens.payment

import com.example.xget.data.model.MembershipPlan

/**
 * Every field has a default, so PaymentUiState() means no plans, not loading, no error and no
 * order.
 */
data class PaymentUiState(
    val plans: List<MembershipPlan> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val orderString: String? = null,
    val orderNo: String? = null,
    val retentionPlan: MembershipPlan? = null,
    val isNewUser: Boolean = false
)
