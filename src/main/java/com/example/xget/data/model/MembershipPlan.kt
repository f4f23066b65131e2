package com.example.xget.data.model

// 会员套餐数据模型
data class MembershipPlan(
    val id: Int,
    val name: String,
    val price: Double,
    val duration_days: Int,
    val description: String?,
    val is_promotion: Int = 0,
    val original_price: Double? = null,
    val promotion_tag: String? = null,
    val promotion_end: String? = null
)
