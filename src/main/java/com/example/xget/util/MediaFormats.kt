package com.example.xget.util

import com.example.xget.data.local.DownloadTaskEntity

/**
 * The one image-format rule: a file is an image when its extension (or a raw format field, which
 * can hold the word "image") is one of these.
 */
private val imageFormats = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif", "avif", "image")

fun isImageExtension(format: String?): Boolean {
    val normalized = format?.trim()?.lowercase()?.removePrefix(".")
    return normalized != null && normalized in imageFormats
}

fun isImagePath(path: String): Boolean = isImageExtension(path.substringAfterLast('.', ""))

fun isImageTask(task: DownloadTaskEntity): Boolean = isImagePath(task.savePath)
