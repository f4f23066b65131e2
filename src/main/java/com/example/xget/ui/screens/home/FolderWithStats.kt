package com.example.xget.ui.screens.home

import com.example.xget.data.local.FolderEntity

/**
 * 文件夹及其统计信息
 */
data class FolderWithStats(
    val folder: FolderEntity,
    val videoCount: Int,
    val totalSize: Long
)
