/*
 * Backs the profile screen by exposing the signed-in user, device id, loading flag, a short-lived
 * error message, the payment mode and a pending renewal payment string as state flows. The init
 * block starts coroutines in viewModelScope: device registration for signed-out users, config and
 * membership fetches, and collectors for the auth-callback and payment-success events that
 * MainActivity publishes. Login callbacks pass through handleAuthCallback into the repository, and
 * failures are written to errorMessage, which a collector clears after three seconds. For renewal,
 * the UI reads renewPayUrl after createRenewOrder and then calls clearRenewPayUrl, while
 * markPaymentStarted and checkPaymentResultOnResume work as a pair to refresh membership when the
 * user returns from paying.
 */
package com.example.xget.ui.screens.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.xget.MainActivity
import com.example.xget.data.model.User
import com.example.xget.data.repository.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 个人中心页面的 ViewModel
 *
 * 管理用户登录状态、展示用户信息，并处理 Google 授权登录回调。
 */
@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    /**
     * The value is null until the repository emits, and the upstream stays collected for 5000 ms
     * after the last subscriber leaves, so a brief configuration change does not restart it.
     */
    val user: StateFlow<User?> = authRepository.currentUser
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    private val _deviceId = MutableStateFlow<String>("")
    val deviceId: StateFlow<String> = _deviceId.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _paymentMode = MutableStateFlow<String>("app")
    val paymentMode: StateFlow<String> = _paymentMode.asStateFlow()

    private val _renewPayUrl = MutableStateFlow<String?>(null)
    val renewPayUrl: StateFlow<String?> = _renewPayUrl.asStateFlow()

    /**
     * A plain var rather than a flow. markPaymentStarted sets it and checkPaymentResultOnResume
     * clears it, so each payment attempt triggers one refresh on resume.
     */
    private var isExpectingPaymentResult = false

    init {
        loadDeviceId()
        observeAuthCallback()
        observePaymentSuccess()
        checkAndRegisterDevice()
        checkAppConfig()
        refreshMembershipStatus()
        observeErrorMessage()
    }

    private fun loadDeviceId() {
        _deviceId.value = authRepository.getDeviceId()
    }

    /**
     * 检查应用配置，获取支付模式
     */
    private fun checkAppConfig() {
        viewModelScope.launch {
            try {
                val result = authRepository.fetchAppConfig()
                result.onSuccess { config ->
                    _paymentMode.value = config.payment_mode ?: "app"
                }
            } catch (_: Exception) {
                // 配置获取失败不影响主功能
            }
        }
    }

    /**
     * 刷新会员状态
     */
    fun refreshMembershipStatus() {
        viewModelScope.launch {
            authRepository.refreshMembershipStatus()
        }
    }

    /**
     * 3 秒后自动清除错误提示
     */
    private fun observeErrorMessage() {
        viewModelScope.launch {
            // Each non-null message is set back to null after 3000 ms, and the resulting null
            // emission is ignored by the check below.
            errorMessage.collect { message ->
                if (message != null) {
                    delay(3000)
                    _errorMessage.value = null
                }
            }
        }
    }

    private fun checkAndRegisterDevice() {
        viewModelScope.launch {
            val currentUser = authRepository.currentUser.first()
            // Registration runs only when the first emitted user is null, meaning the user was
            // signed out when this ViewModel was created.
            if (currentUser != null) return@launch
            authRepository.deviceRegister()
                .onFailure { e ->
                    _errorMessage.value = "设备注册失败: ${e.message}"
                }
        }
    }

    private fun observeAuthCallback() {
        viewModelScope.launch {
            // handleAuthCallback suspends inside collect, so callback URIs are handled one after
            // another and never overlap.
            MainActivity.authCallbackEvent.collect { uri ->
                handleAuthCallback(uri)
            }
        }
    }

    private fun observePaymentSuccess() {
        viewModelScope.launch {
            MainActivity.paymentSuccessEvent.collect {
                refreshMembershipStatus()
            }
        }
    }

    private suspend fun handleAuthCallback(uri: Uri) {
        _isLoading.value = true
        _errorMessage.value = null

        authRepository.handleAuthCallback(uri)
            .onSuccess {
                _errorMessage.value = null
            }
            .onFailure { e ->
                _errorMessage.value = "登录失败: ${e.message}"
            }

        // The loading flag is reset after both success and failure, because Result callbacks do
        // not throw.
        _isLoading.value = false
    }

    /** 获取 Google 授权登录的 Intent */
    fun getLoginIntent(): Intent {
        return authRepository.getGoogleLoginIntent()
    }

    /** 退出登录 */
    fun signOut() {
        viewModelScope.launch {
            authRepository.signOut()
        }
    }

    /**
     * 手动创建续费订单
     *
     * @param planId 套餐ID
     */
    fun createRenewOrder(planId: Int = 1) {
        viewModelScope.launch {
            // The user is read from the cached StateFlow, so this call fails with the error
            // message when no user has been emitted yet.
            val currentUser = user.value
            if (currentUser == null) {
                _errorMessage.value = "用户信息获取失败"
                return@launch
            }

            authRepository.createAppPayOrder(planId, currentUser.id)
                .onSuccess { response ->
                    _renewPayUrl.value = response.orderString
                }
                .onFailure { e ->
                    _errorMessage.value = "创建订单失败: ${e.message}"
                }
        }
    }

    /** 清除已消费的 renewPayUrl */
    fun clearRenewPayUrl() {
        _renewPayUrl.value = null
    }

    /**
     * 页面恢复时调用
     * 若当前处于"等待支付结果"状态，则刷新会员信息并退出等待状态
     */
    fun checkPaymentResultOnResume() {
        // The flag is checked first and then cleared, so any later resume does nothing until
        // markPaymentStarted is called again.
        if (isExpectingPaymentResult) {
            refreshMembershipStatus()
            isExpectingPaymentResult = false
        }
    }

    /** 标记为"等待支付结果"状态 */
    fun markPaymentStarted() {
        isExpectingPaymentResult = true
    }
}
