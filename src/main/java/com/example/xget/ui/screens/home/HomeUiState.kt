package com.example.xget.ui.screens.home

import com.example.xget.data.local.FolderEntity
import com.example.xget.data.model.VideoInfo

/**
 * 首页 UI 状态
 */
sealed class HomeUiState {
    /** 空闲状态 */
    object Idle : HomeUiState()

    /** 正在加载视频信息 */
    object Loading : HomeUiState()

    /** 视频信息获取成功 */
    data class Success(
        val videoInfo: VideoInfo,
        val suggestedFolder: FolderEntity? = null
    ) : HomeUiState()

    /** 发生错误 */
    data class Error(
        val message: String,
        val url: String? = null
    ) : HomeUiState()

    /** 下载已启动 */
    data class DownloadStarted(
        val folderName: String? = null
    ) : HomeUiState()
}
