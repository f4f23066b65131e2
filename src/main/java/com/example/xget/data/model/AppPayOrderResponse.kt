package com.example.xget.data.model

/**
 * orderString is handed to the Alipay SDK as it is.
 */
data class AppPayOrderResponse(
    val orderString: String,
    val orderNo: String? = null
)
