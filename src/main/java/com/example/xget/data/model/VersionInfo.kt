/*
 * Carries app update details; payment_mode defaults to "app" when the constructor omits it.
 */
package com.example.xget.data.model

data class VersionInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val downloadUrl: String,
    val updateMessage: String,
    val forceUpdate: Boolean,
    val payment_mode: String? = "app"
)
