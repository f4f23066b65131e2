/*
 * Wraps a list of MembershipPlan entries under a single data field.
 */
package com.example.xget.data.model

data class PlansResponse(
    val data: List<MembershipPlan>
)
