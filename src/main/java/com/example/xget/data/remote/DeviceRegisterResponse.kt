package com.example.xget.data.remote

/**
 * 设备注册响应（返回用户邮箱和 Google 信息）
 */
data class DeviceRegisterResponse(
    val user_id: String,
    val email: String,
    val display_name: String,
    val photo_url: String,
    val membership_expires_at: String?,
    val effective_membership_expires_at: String? = null,
    val created: Boolean
)
