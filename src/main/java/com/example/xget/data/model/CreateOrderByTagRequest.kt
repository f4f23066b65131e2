/*
 * Order request that names a purchase by tag for a user.
 */
package com.example.xget.data.model

data class CreateOrderByTagRequest(
    val tag: String,
    val userId: String
)
