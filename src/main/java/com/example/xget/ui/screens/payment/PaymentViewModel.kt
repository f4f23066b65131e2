package com.example.xget.ui.screens.payment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.xget.data.model.AppPayOrderResponse
import com.example.xget.data.repository.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The payment screen: membership plans from the backend, orders for a plan or for the retention
 * offer (shown to a user who registered today), paid through AlipayHelper by the screen.
 */
@HiltViewModel
class PaymentViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(PaymentUiState(isNewUser = authRepository.isNewUserToday()))
    val uiState: StateFlow<PaymentUiState> = _uiState.asStateFlow()

    init {
        loadPlans()
        if (_uiState.value.isNewUser) loadRetentionPlan()
    }

    fun loadPlans() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            authRepository.getMembershipPlans()
                .onSuccess { plans -> _uiState.update { it.copy(isLoading = false, plans = plans) } }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, error = e.message ?: "获取套餐失败") } }
        }
    }

    private fun loadRetentionPlan() {
        viewModelScope.launch {
            authRepository.getRetentionPlan(RETENTION_TAG)
                .onSuccess { plan -> _uiState.update { it.copy(retentionPlan = plan) } }
        }
    }

    fun createOrder(planId: Int) = placeOrder { userId -> authRepository.createAppPayOrder(planId, userId) }

    fun createRetentionOrder() = placeOrder { userId -> authRepository.createAppPayOrderByTag(RETENTION_TAG, userId) }

    /** Orders are made for the current user, or for this device when no user is stored yet. */
    private fun placeOrder(create: suspend (String) -> Result<AppPayOrderResponse>) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            val userId = authRepository.currentUser.first()?.id ?: authRepository.getDeviceId()
            create(userId)
                .onSuccess { order ->
                    _uiState.update { it.copy(isLoading = false, orderString = order.orderString, orderNo = order.orderNo) }
                }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, error = "创建订单失败: ${e.message}") } }
        }
    }

    /** The screen calls this once it has handed the order string to the payment SDK. */
    fun clearOrder() {
        _uiState.update { it.copy(orderString = null, orderNo = null) }
    }

    private companion object {
        const val RETENTION_TAG = "retention_week"
    }
}
