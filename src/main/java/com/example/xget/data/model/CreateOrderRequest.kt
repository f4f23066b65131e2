/*
 * Order request that names a plan by numeric id for a user.
 */
package com.example.xget.data.model

data class CreateOrderRequest(
    val planId: Int,
    val userId: String
)
