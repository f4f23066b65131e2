package com.example.xget.ui.screens.home

/**
 * 下载限制状态
 */
data class DownloadLimitState(
    val show: Boolean = false,                // 是否显示限制提示
    val canDownload: Boolean = true,          // 是否允许下载
    val message: String = "",                  // 提示消息
    val type: LimitType = LimitType.NONE      // 限制类型
)
