package com.example.xget.data.model

/**
 * The envelope of the servers' answers: code (200 for the resolution API, 0 for the account
 * backend), msg and the payload.
 */
data class ApiResponse<T>(
    val code: Int,
    val msg: String?,
    val data: T?
)
