package com.example.xget.data.model

import com.google.gson.annotations.SerializedName

/**
 * 设备注册请求
 */
data class DeviceRegisterRequest(
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("device_model")
    val deviceModel: String,
    @SerializedName("os_version")
    val osVersion: String,
    @SerializedName("app_version")
    val appVersion: String,
    @SerializedName("email")
    val email: String? = null
)
