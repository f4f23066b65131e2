package com.example.xget.ui.screens.home

/**
 * 限制类型
 */
enum class LimitType {
    /**
     * Default type of DownloadLimitState, used when no limit applies.
     */
    NONE,           // 无限制
    LIMIT_REACHED,  // 达到限制
    MEMBER_REQUIRED // 需要会员
}
