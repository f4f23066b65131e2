package com.example.xget.data.remote

/**
 * 解绑 Google 账号请求
 */
data class UnbindGoogleRequest(
    val device_id: String
)
