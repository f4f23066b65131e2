/*
 * Turns a flat list of download tasks into display rows. Image tasks that share a galleryGroupId
 * are merged into one gallery row with summed sizes and a combined status. Every other task
 * becomes its own row. The collected grouped ids keep any task from appearing twice. Rows with
 * status 3 sort last, and the rest sort newest first.
 */
package com.example.xget.ui.screens.download

import com.example.xget.data.local.DownloadTaskEntity
import com.example.xget.util.isImageTask

fun buildDownloadDisplayItems(tasks: List<DownloadTaskEntity>): List<DownloadDisplayItem> {
    // The null check in the filter ensures the !! below never throws.
    val galleryTasksByGroupId = tasks
        .filter { it.galleryGroupId != null && isImageTask(it) }
        .groupBy { it.galleryGroupId!! }
    val groupedTaskIds = galleryTasksByGroupId.values.flatten().map { it.id }.toSet()

    val galleryItems = galleryTasksByGroupId.values.map { sourceTasks ->
        val orderedTasks = sourceTasks.sortedBy { it.createdAt }
        val representative = orderedTasks.first()
        // A task with unknown size counts as 0, so sizes 100, null and 50 sum to 150.
        val totalSize = orderedTasks.sumOf { it.totalSize ?: 0L }
        val downloadedSize = orderedTasks.sumOf { it.downloadedSize }
        // Guards against division by zero when no task reports a size.
        val progress = if (totalSize > 0L) {
            downloadedSize.toFloat() / totalSize.toFloat()
        } else {
            0f
        }
        val status = aggregateGalleryStatus(orderedTasks)
        val errorMessage = orderedTasks.lastOrNull { !it.errorMessage.isNullOrBlank() }?.errorMessage

        // A summed size of 0 is stored as null. Negative eta values are dropped before taking the
        // maximum, and -1 is used if none remain.
        DownloadDisplayItem(
            displayTask = representative.copy(
                title = "图集 · ${orderedTasks.size}张图片",
                totalSize = totalSize.takeIf { it > 0L },
                downloadedSize = downloadedSize,
                progress = progress.coerceIn(0f, 1f),
                speed = orderedTasks.sumOf { it.speed },
                eta = orderedTasks.map { it.eta }.filter { it >= 0L }.maxOrNull() ?: -1L,
                status = status,
                errorMessage = errorMessage,
                completedAt = orderedTasks.mapNotNull { it.completedAt }.maxOrNull()
            ),
            sourceTasks = orderedTasks,
            isImageGallery = true
        )
    }

    val regularItems = tasks
        .filterNot { it.id in groupedTaskIds }
        .map { task ->
            DownloadDisplayItem(
                displayTask = task,
                sourceTasks = listOf(task),
                isImageGallery = false
            )
        }

    // Items with status 3 go last; otherwise newest first
    return (galleryItems + regularItems)
        .sortedWith(
            compareBy<DownloadDisplayItem> { it.displayTask.status == 3 }
                .thenByDescending { item ->
                    item.sourceTasks.maxOfOrNull { it.createdAt } ?: item.displayTask.createdAt
                }
        )
}

/**
 * Status 3 is returned only when every task has it; otherwise the first of 1, 0, 2, 4 found wins.
 * For example, tasks with statuses 3, 2 and 1 give 1.
 */
private fun aggregateGalleryStatus(tasks: List<DownloadTaskEntity>): Int {
    return when {
        tasks.isEmpty() -> 3
        tasks.all { it.status == 3 } -> 3
        tasks.any { it.status == 1 } -> 1
        tasks.any { it.status == 0 } -> 0
        tasks.any { it.status == 2 } -> 2
        tasks.any { it.status == 4 } -> 4
        else -> tasks.firstOrNull()?.status ?: 0
    }
}
