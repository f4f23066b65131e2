/*
 * Wraps one MembershipPlan under a data field, unlike PlansResponse's list.
 */
package com.example.xget.data.model

data class RetentionPlanResponse(
    val data: MembershipPlan
)
