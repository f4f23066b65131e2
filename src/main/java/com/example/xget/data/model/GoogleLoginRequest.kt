/*
 * Pairs an ID token with a device ID as one login payload.
 */
package com.example.xget.data.model

data class GoogleLoginRequest(
    val idToken: String,
    val deviceId: String
)
